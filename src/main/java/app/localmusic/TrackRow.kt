package app.localmusic

/** One persisted track (a DB row). */
data class Row(
        val path: String,
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long,
        val mtime: Long,
        val size: Long,
        val uri: String?,
        val msId: Long,
        val albumId: Long,
        val mime: String?,
)
