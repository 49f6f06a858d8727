/*
 * Holds one timed lyric word; withText copies it with only the text replaced.
 */
package app.lyrics

data class LyricWord(
    val startMs: Long,
    val durationMs: Long,
    val text: String,
) {
    fun withText(text: String): LyricWord {
        return LyricWord(startMs, durationMs, text)
    }
}

typealias AmllWord = LyricWord
