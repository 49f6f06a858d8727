package app.localmusic

/** The kinds of rows in the folder picker: a folder, a track, and the "more" hint row. */
enum class MediaControlGate { FOLDER, TRACK, MORE_HINT }
