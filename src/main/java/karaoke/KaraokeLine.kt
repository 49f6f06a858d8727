package karaoke

import kotlin.math.abs

/**
 * How far the current lyric line is sung: [progress] of the whole line, or, for word-timed lines,
 * the words already sung ([prefix]), the word being sung ([text]) and the time into it.
 */
data class KaraokeLine(
    val progress: Float,
    val text: String = "",
    val elapsedMs: Int = 0,
    val prefix: String = "",
    val wordTimed: Boolean = false,
    val active: Boolean = false,
) {
    val fraction: Float get() = progress
    val lineText: String get() = text
    val positionMs: Int get() = elapsedMs
    val sungText: String get() = prefix
    val isKaraoke: Boolean get() = wordTimed
    val sweepActive: Boolean get() = active

    companion object {
        /** The same word at another time into it (0 = its start, 1000 = its end). */
        @JvmStatic
        fun shiftedBy(line: KaraokeLine, elapsedMs: Int): KaraokeLine = line.copy(elapsedMs = elapsedMs)

        /** True when a redraw is needed: line progress moves under 0.003 do not count. */
        @JvmStatic
        fun hasChanged(old: KaraokeLine, new: KaraokeLine): Boolean =
            old.wordTimed != new.wordTimed || old.active != new.active ||
                if (new.wordTimed) {
                    old.prefix != new.prefix || old.text != new.text || old.elapsedMs != new.elapsedMs
                } else {
                    abs(old.progress - new.progress) > 0.003f
                }
    }
}
