/*
 * Holds one track's key, playback position, display metadata, location, numeric ids and
 * whole-queue flag.
 */
package app.localmusic

data class ResumeRow(
    val trackKey: String,
    val positionMs: Long,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val uri: String,
    val path: String?,
    val msId: Long,
    val albumId: Long,
    val wholeQueue: Boolean,
)
