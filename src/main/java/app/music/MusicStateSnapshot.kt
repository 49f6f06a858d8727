package app.music

import android.media.session.MediaSession

/** The track fields of [MusicPlaybackState] read together under its lock. */
data class MusicStateSnapshot(
    val title: String?,
    val artist: String?,
    val packageName: String?,
    val sessionToken: MediaSession.Token?,
    val isPlaying: Boolean?,
)
