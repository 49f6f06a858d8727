package app.localmusic

/** What the play queue was built from, so the end of the queue can chain to the next folder, artist or album. */
enum class RepeatMode { NONE, FOLDER, ARTIST, ALBUM }

typealias BrowseChainKind = RepeatMode
