/*
 * Lyric-package aliases for the karaoke line type; its change check delegates to KaraokeLine.
 */
package app.lyrics

typealias LyricLineState = karaoke.KaraokeLine

object LyricUtils {
    fun hasChanged(old: LyricLineState, new: LyricLineState): Boolean = karaoke.KaraokeLine.hasChanged(old, new)
}
