/*
 * Position and duration in milliseconds; playing is null when the status is unknown.
 */
package app.music

data class PlaybackState2(val positionMs: Long, val durationMs: Long, val playing: Boolean?) {

    override fun toString(): String {
        return "Playback(positionMs=$positionMs, durationMs=$durationMs, playing=$playing)"
    }
}
