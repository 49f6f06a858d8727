package app.localmusic

/** Track metadata together with its key. */
data class PreparedTrack(
    val path: String,
    val key: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val mtime: Long,
    val size: Long,
    val uri: String,
    val msId: Long,
    val albumId: Long,
    val mime: String?,
)
