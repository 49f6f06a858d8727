package app.lyrics

/** The parsed lines of one song, in time order. */
data class LyricLines(val lines: List<LyricLine>) {
    fun hasLyrics(): Boolean = lines.isNotEmpty()

    /** True when the lines carry real times (not only a header at 0 ms). */
    fun isTimed(): Boolean = lines.any { it.timeMs > 0L }
}

typealias LyricDocument = LyricLines
