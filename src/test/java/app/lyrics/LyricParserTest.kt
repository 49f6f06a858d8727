/*
 * Checks fetchLyrics, which merges LRC text, an optional translation and optional word-timed lines
 * into one timed list of lines.
 */
package app.lyrics

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricParserTest {
    @Test
    fun lrcLinesGetTimesTranslationsAndATitleLine() {
        // [00:01.5] gives 1500 ms and [01:02.345] gives 62345 ms, so "la" shows twice. [00:03:05]
        // is read as 3050 ms. The [ti:] tag and the empty 00:04 line give no line. A "Song -
        // Singer" line at 0 is put first.
        val raw = "[ti:Song]\n[00:01.5][01:02.345]la\n[00:03:05]second line\n[00:04.00]"
        // The translations at 1.60 and 3.00 land on the lines at 1.5 and 3.05 s, so times need not
        // match exactly.
        val translated = "[00:01.60]啦\n[00:03.00]第二行"
        val lines = fetchLyrics(raw, translated, null, "Song", "Singer").lines
        assertEquals(listOf(0L, 1500L, 3050L, 62345L), lines.map { it.startMs })
        assertEquals(listOf("Song - Singer", "la", "second line", "la"), lines.map { it.text })
        assertEquals(listOf("", "啦", "第二行", ""), lines.map { it.translation })
    }

    @Test
    fun wordTimedLinesTakeOverAndKeepEarlierPlainLines() {
        val raw = "[00:00.50]Intro, words\n[00:01.00]la la"
        // Word lines replace the plain line at 1000 ms but keep the one at 500 ms. A line with no
        // word groups becomes one word of duration 1, not 0.
        val words = "{\"meta\":1}\n[1000,800](1000,300,0)la (1300,500,0)la\n[2000,0]plain"
        val lines = fetchLyrics(raw, null, words, "Intro", "Words").lines
        assertEquals(listOf("Intro, words", "la la", "plain"), lines.map { it.text })
        assertEquals(listOf(LyricWord(1000, 300, "la "), LyricWord(1300, 500, "la")), lines[1].words)
        assertEquals(listOf(LyricWord(2000, 1, "plain")), lines[2].words)
    }
}
