package media

import app.PlaybackSource

/** The now-playing state of the watched media session. */
data class MediaSnapshot(
    val source: PlaybackSource,
    val playing: Boolean,
    val metadata: Info,
) {
    /** Track fields as the session reports them; [isPlaying] is null when the session gave no state. */
    data class Info(
        val title: String?,
        val artist: String?,
        val album: String?,
        val packageName: String?,
        val isPlaying: Boolean?,
        val durationMs: Long,
        val positionMs: Long,
    )
}
