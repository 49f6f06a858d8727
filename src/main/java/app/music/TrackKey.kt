package app.music

/** A cover look-up key: cleaned title, artist and album (empty when unknown). */
data class TrackKey(val title: String, val artist: String, val album: String)
