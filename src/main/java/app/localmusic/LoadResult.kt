/*
 * Carries one lyrics load outcome for a track key. The two-argument constructor builds a result
 * with no lines and source NONE, which LyricsLoadRunnable uses for errors.
 */
package app.localmusic

import app.lyrics.LyricLine

data class LoadResult(
    val trackKey: String, val lines: List<LyricLine>,
    val status: LyricStatus, val source: LyricSource
) {
    constructor(trackKey: String, status: LyricStatus) : this(trackKey, emptyList(), status, LyricSource.NONE)

    override fun toString(): String =
        "Result(trackKey=$trackKey, lines=$lines, status=$status, source=$source)"
}

typealias UnitValueResult = LoadResult
typealias ValueHolder = LyricsCache
