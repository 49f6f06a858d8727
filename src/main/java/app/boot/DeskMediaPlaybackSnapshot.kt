package app.boot

/**
 * Snapshot of the desk media playback metadata.
 */
data class DeskMediaPlaybackSnapshot(
    val ok: Boolean,
    val errorMessage: String?,
    val mediaType: Int,
    val mediaInfoWasNull: Boolean,
    val fileName: String?,
    val artistName: String?,
    val albumName: String?,
)
