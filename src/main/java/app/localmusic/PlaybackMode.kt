package app.localmusic

/** Which engine the local player is using: the platform MediaPlayer or the ExoPlayer fallback. */
enum class PlaybackMode { MEDIA, EXO }

typealias NavBarBootstrap = PlaybackMode
