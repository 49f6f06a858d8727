package app

/** The lyric and media-session code's name for the music card's source. */
typealias PlaybackSource = app.boot.MusicSource
