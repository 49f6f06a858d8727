/*
 * Maps track labels to one of 27 sections (A to Z, then '#') and matches search queries against
 * both the lowercased label and a compact initials key. Non-Latin labels pass through a lazily
 * created Han-to-ASCII transliterator. Both results are memoised per trimmed label in caches
 * guarded by synchronized blocks.
 */
package app.localmusic

import android.icu.text.Transliterator
import java.util.Locale

object TrackSectionUtils {
    val sectionLetters = CharArray(27) { index ->
        if (index < 26) ('A' + index) else '#'
    }
    private val transliterator: Transliterator? by lazy(TransliteratorFactory)
    private val sectionCache = LruBitmapCache<String, Char>(512, 0.75f, true, 1)
    private val searchCache = LruBitmapCache<String, String>(512, 0.75f, true, 2)

    /**
     * Falls back to the title when the chosen field is blank; for FILE_NAME, '/music/a.mp3' yields
     * 'a.mp3' and a path without '/' is used whole.
     */
    fun sortKey(track: Track, sort: SortOrder): String {
        return when (sort) {
            SortOrder.TITLE -> track.title
            SortOrder.ARTIST -> track.artist.takeIf { !it.isBlank() } ?: track.title
            SortOrder.ALBUM -> track.album.takeIf { !it.isBlank() } ?: track.title
            SortOrder.FILE_NAME -> {
                val path = track.path ?: return track.title
                path.substringAfterLast('/', path).takeIf { !it.isBlank() } ?: track.title
            }
        }
    }

    /**
     * Returns, per section, the index of the first label in it or -1; e.g. ['apple', 'Banana',
     * '12'] sets slots 0, 1 and 26 to 0, 1 and 2. Only the first hit per slot is kept.
     */
    fun computeSectionIndexes(tracks: List<String>): IntArray {
        val indexes = IntArray(27) { -1 }
        val n = tracks.size
        var i = 0
        while (i < n) {
            val name = tracks[i]
            val sortLabel = name.trim()
            val firstChar = if (sortLabel.isEmpty()) '#' else {
                synchronized(sectionCache) { sectionCache[sortLabel] }
                    ?: sectionCharFor(sortLabel)
            }
            val up = firstChar.uppercaseChar()
            // Anything outside A to Z, '#' included, becomes 35 and so lands in slot 26.
            val letter = if (up in 'A'..'Z') up.code else if (up == '#') 35 else 35
            val idx = if (letter in 65..90) letter - 65 else 26
            if (idx in 0 until 27 && indexes[idx] < 0) indexes[idx] = i
            i++
        }
        return indexes
    }

    private fun sectionCharFor(sortKey: String): Char {
        val first = sortKey[0]
        val c = if (first in 'A'..'Z') {
            first
        } else if (first in 'a'..'z') {
            first.uppercaseChar()
        } else if (first in '0'..'9') {
            '#'
        } else {
            // Only labels starting with neither an ASCII letter nor a digit are transliterated,
            // and at most their first 12 characters.
            transliteratedSectionChar(sortKey)
        }
        synchronized(sectionCache) { sectionCache[sortKey] = c }
        return c
    }

    private fun transliteratedSectionChar(sortKey: String): Char {
        val latin = transliterator
            ?.transliterate(sortKey.take(12))
            ?.trim()
            ?: ""
        return latin.firstOrNull { it.isLetter() }?.uppercaseChar()
            ?.takeIf { it in 'A'..'Z' }
            ?: '#'
    }

    fun matchesSearch(field: String, normalizedQuery: String): Boolean {
        if (normalizedQuery.length == 0 || field.length == 0) return false
        // The query is compared as given, so it must already be lowercase to match here.
        if (field.lowercase(Locale.ROOT).contains(normalizedQuery, ignoreCase = false)) return true
        val sortKey = field.trim()
        val index = if (sortKey.isEmpty()) {
            ""
        } else {
            synchronized(searchCache) { searchCache[sortKey] }
                ?: buildSearchKey(sortKey).also { built ->
                    synchronized(searchCache) { searchCache[sortKey] = built }
                }
        }
        return index.contains(normalizedQuery, ignoreCase = false)
    }

    /**
     * Builds a lowercase initials key: each run of letters adds only its first letter, and each
     * CJK character that starts a run adds the first letter of its transliteration. Digits are
     * kept and everything else is dropped; e.g. 'Hello World 2' gives 'hw2'. A letter run also
     * swallows CJK characters directly after it.
     */
    private fun buildSearchKey(sortKey: String): String {
        val t = transliterator
        val sb = StringBuilder(sortKey.length)
        var i = 0
        while (i < sortKey.length) {
            val ch = sortKey[i]
            if (ch in '一'..'鿿' || ch.isCjk()) {
                val latin = t?.transliterate(ch.toString())?.trim() ?: ""
                latin.firstOrNull { it.isLetter() }?.lowercaseChar()?.let(sb::append)
            } else if (ch.isLetter()) {
                sb.append(ch.lowercaseChar())
                i++
                while (i < sortKey.length && sortKey[i].isLetter()) {
                    i++
                }
                continue
            } else if (ch.isDigit()) {
                sb.append(ch)
            }
            i++
        }
        return sb.toString()
    }
}

private fun Char.isCjk(): Boolean {
    return (this in '一'..'鿿') ||
        (this in '㐀'..'䶿') ||
        (this in '豈'..'\uFAFF')
}
