package app.lyrics

/** Helpers for the sung progress of a lyric line. */
object LineProgressUtil {
    @JvmField
    val NONE = LyricLineState(0f)

    /** True when any line carries word timings (karaoke). */
    fun hasWordTimings(lines: List<LyricLine>): Boolean = lines.any { it.words.isNotEmpty() }

    /** True when the drawn progress must be updated. */
    fun changed(old: LyricLineState?, new: LyricLineState): Boolean = old == null || LyricUtils.hasChanged(old, new)
}
