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
    val thirdParty: ThirdPartyMusicSnapshot,
    val thirdPartyAppLabel: String?,
)
