package app.update

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Talks to the update server. Its address is the setting "update_server_url" in launcher_prefs
 * (a stand-in answers there in tests); the answer is JSON with versionCode, versionName, notes,
 * mandatory, url, sha256, size, or withdrawn=true.
 */
object AppUpdateService {
    private const val PREFS = "launcher_prefs"
    private const val URL_KEY = "update_server_url"

    private fun serverUrl(context: Context): String? =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(URL_KEY, null)?.trim()?.takeIf { it.isNotEmpty() }

    private fun installedVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    fun checkUpdate(context: Context): UpdateResult {
        val address = serverUrl(context) ?: return CancelledResult
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            if (connection.responseCode != 200) return ErrorResult("HTTP ${connection.responseCode}")
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            if (json.optBoolean("withdrawn", false)) return DismissedResult
            val info = UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.optString("versionName", ""),
                notes = json.optString("notes", ""),
                mandatory = json.optBoolean("mandatory", false),
                downloadUrl = json.getString("url"),
                sha256 = json.optString("sha256", ""),
                size = json.optLong("size", -1L),
            )
            return if (info.versionCode > installedVersionCode(context)) AvailableResult(info) else CancelledResult
        } finally {
            connection.disconnect()
        }
    }

    private fun apkFile(context: Context, info: UpdateInfo): File =
        File(File(context.cacheDir, "update").apply { mkdirs() }, "update_${info.versionCode}.apk")

    private fun verified(file: File, info: UpdateInfo): Boolean {
        if (!file.isFile) return false
        if (info.size >= 0 && file.length() != info.size) return false
        if (info.sha256.isEmpty()) return true
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        return hex.equals(info.sha256, ignoreCase = true)
    }

    /** A file downloaded earlier for [info] that still verifies, or null. */
    fun downloadExistingAndVerify(context: Context, info: UpdateInfo): File? {
        val file = apkFile(context, info)
        return if (verified(file, info)) file else null
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Downloads [info]'s apk, reporting percent to [onProgress] on the main thread (it moves the
     * overlay's views); throws when it does not verify.
     */
    fun downloadAndVerify(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit): File {
        val file = apkFile(context, info)
        val part = File(file.path + ".part")
        val connection = URL(info.downloadUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        try {
            if (connection.responseCode != 200) throw IllegalStateException("HTTP ${connection.responseCode}")
            val total = if (info.size > 0) info.size else connection.contentLengthLong
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    var last = -1
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        if (total > 0) {
                            val percent = (done * 100 / total).toInt()
                            if (percent != last) { last = percent; mainHandler.post { onProgress(percent) } }
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        if (!part.renameTo(file)) throw IllegalStateException("rename failed")
        if (!verified(file, info)) {
            file.delete()
            throw IllegalStateException("apk does not verify")
        }
        return file
    }
}
