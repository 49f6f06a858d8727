package app.update

/** One release offered by the update server. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val mandatory: Boolean,
    val downloadUrl: String,
    val sha256: String,
    val size: Long,
)

/** What an update check found. */
sealed class UpdateResult

/** The check failed; [message] is shown and stops the service until a later result. */
class ErrorResult(val message: String) : UpdateResult()

/** The installed version is the newest. */
object CancelledResult : UpdateResult()

/** The server withdrew the release; the stopped state and hints are cleared. */
object DismissedResult : UpdateResult()

/** A newer release is available. */
class AvailableResult(val info: UpdateInfo) : UpdateResult()
