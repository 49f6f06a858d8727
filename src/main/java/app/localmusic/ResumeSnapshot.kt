/*
 * Holds a saved playback position with its track metadata and queue keys, and rebuilds a
 * LocalMusicTrack from them.
 */
package app.localmusic

import android.net.Uri
import java.io.File

data class ResumeSnapshot(
    val trackKey: String,
    val positionMs: Long,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val uri: String,
    val path: String?,
    val id: Long,
    val albumId: Long,
    val queueKeys: List<String>,
    val wholeQueue: Boolean
) {
    /**
     * These alias getters expose stored fields under other names.
     */
    val trackId: String get() = trackKey
    val trackIds: List<String> get() = queueKeys
    val position: Long get() = positionMs
    val duration: Long get() = durationMs
    val fromLibrary: Boolean get() = wholeQueue

    fun toTrack(): LocalMusicTrack? {
        // A non-blank uri wins, and if it fails to parse the result is null without trying path;
        // otherwise a non-blank path becomes a file Uri, and with neither the method returns null.
        val parsedUri = when {
            !uri.isBlank() -> runCatching(fun(): Uri? {
                return Uri.parse(uri)
            }).getOrNull()
            !path.isNullOrBlank() -> Uri.fromFile(File(path))
            else -> null
        } ?: return null
        // A blank path counts as absent, both for the art lookup and for the track's path.
        val artPath = path?.takeIf { !it.isBlank() }?.let(LocalMusicState::artPathFor)
        return LocalMusicTrack(
            mediaId = id,
            uri = parsedUri,
            title = title,
            artist = artist,
            album = album,
            durationMs = durationMs,
            artPath = artPath,
            albumId = albumId,
            path = path?.takeIf { !it.isBlank() },
        )
    }
}
