package app.localmusic

import android.net.Uri
import java.io.File

/** One audio file of the local library; [key] is "path:<path>" for files and "ms:<id>" for MediaStore-only entries. */
data class LocalMusicTrack(
    val mediaId: Long = 0L,
    val uri: Uri,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val artPath: String? = null,
    val albumId: Long = 0L,
    val path: String? = null,
    val mimeType: String? = null,
) {
    val key: String = when {
        !path.isNullOrBlank() -> "path:" + LocalMusicState.normalizePath(path)
        mediaId > 0L -> "ms:$mediaId"
        else -> "uri:$uri"
    }
    val id: Long get() = mediaId
    val duration: Long get() = durationMs
    val file: File get() = File(path ?: uri.path.orEmpty())
}

typealias Track = LocalMusicTrack
