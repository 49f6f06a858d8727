package app.music

/** The third-party track fields read together under [MusicPlaybackState.lock]. */
data class CoverMeta(
    val title: String?,
    val artist: String?,
    val album: String?,
    val packageName: String?,
    val isPlaying: Boolean?,
)
