package app.music

import android.graphics.Bitmap
import app.boot.DeskMediaPlaybackSnapshot
import app.boot.MusicSource

/**
 * Combined playback state for display; cover is null when no art is available.
 */
data class MusicPlaybackSnapshot(
    val source: MusicSource,
    val listenerOn: Boolean,
    val playing: Boolean,
    val transportEnabled: Boolean,
    val cover: Bitmap?,
    val navBarTitleLine: String,
    val desk: DeskMediaPlaybackSnapshot,
    val thirdParty: MusicStateSnapshot,
    val thirdPartyAppLabel: String?,
) {
    /** The same two parts under the names the hub and the savers read. */
    val track: DeskMediaPlaybackSnapshot get() = desk
    val vehicleMedia: DeskMediaPlaybackSnapshot get() = desk
    val state: MusicStateSnapshot get() = thirdParty
}
