package app.lyrics

/** The raw texts of one song's lyrics: the LRC text, its translation and the word-timed text. */
data class LyricSource(val lyric: String?, val translation: String?, val romanization: String?)

typealias LyricsResult = LyricSource

/** Raw texts together with what they parse to. */
data class FetchResult(val source: LyricSource, val lyrics: LyricDocument)
