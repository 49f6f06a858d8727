package app.localmusic

/** Lyric state of a track; the order is the one the lyrics panel switches on. */
enum class LyricStatus { LOADING, READY, EMPTY, ERROR }
