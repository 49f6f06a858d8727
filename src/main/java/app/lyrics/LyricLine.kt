/*
 * One lyric line keyed by timeMs, with optional translation, words and duration.
 */
package app.lyrics

data class LyricLine(
    internal val timeMs: Long,
    internal val text: String,
    internal val translation: String = "",
    internal val words: List<AmllWord> = emptyList(),
    internal val durationMs: Long = 0L,
) {
    val startMs: Long get() = timeMs
}
