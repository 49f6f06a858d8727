package app.localmusic

/** A track's display title and artist after [LocalMusicUtils.parseTitleArtist]. */
data class TitleArtist(val title: String, val artist: String)

typealias TrackInfo = TitleArtist
