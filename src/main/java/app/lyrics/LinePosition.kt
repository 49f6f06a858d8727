package app.lyrics

/**
 * Where the playback position falls in the lyric: the current and next line, and when it sits in
 * a gap before the next line, where that gap starts and how long it is.
 */
data class LinePosition(
    val currentIndex: Int,
    val nextIndex: Int,
    val gapStartMs: Long = 0L,
    val gapLengthMs: Long = 0L,
    val inGap: Boolean = false,
)
