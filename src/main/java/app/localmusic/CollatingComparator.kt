/*
 * Compares values by a key chosen by kind, using the given Collator. Kind 0 orders pairs by their
 * second element and then their first, and kind 1 orders strings. Kinds 2, 3 and any other order
 * tracks by artist, album or path respectively, and each of these falls back to title on a tie.
 */
package app.localmusic

import java.text.Collator
import java.util.Locale

class CollatingComparator(
    private val collator: Collator,
    private val kind: Int
) : (Any?, Any?) -> Int {
    override fun invoke(p1: Any?, p2: Any?): Int {
        when (kind) {
            0 -> {
                val a = p1 as kotlin.Pair<*, *>
                val b = p2 as kotlin.Pair<*, *>
                // A tie on the second element falls back to the first, e.g. ("B","x") vs ("A","x")
                // puts the "A" pair first.
                val primary = collator.compare(a.second as String, b.second as String)
                if (primary == 0) {
                    return collator.compare(a.first as String, b.first as String)
                }
                return primary
            }
            1 -> {
                val a = p1 as String
                val b = p2 as String
                // Case-insensitive code-point order decides first, and the collator only breaks
                // ties such as "abc" vs "ABC".
                val byLowercase = a.lowercase(Locale.ROOT).compareTo(b.lowercase(Locale.ROOT))
                return if (byLowercase == 0) collator.compare(a, b) else byLowercase
            }
            2 -> {
                val a = p1 as LocalMusicTrack
                val b = p2 as LocalMusicTrack
                val byArtist = collator.compare(a.artist, b.artist)
                if (byArtist == 0) return collator.compare(a.title, b.title)
                return byArtist
            }
            3 -> {
                val a = p1 as LocalMusicTrack
                val b = p2 as LocalMusicTrack
                val byAlbum = collator.compare(a.album, b.album)
                if (byAlbum == 0) return collator.compare(a.title, b.title)
                return byAlbum
            }
            else -> {
                val a = p1 as LocalMusicTrack
                val b = p2 as LocalMusicTrack
                // A null path compares as an empty string, so tracks without a path sort together.
                val byPath = collator.compare(a.path ?: "", b.path ?: "")
                if (byPath == 0) return collator.compare(a.title, b.title)
                return byPath
            }
        }
    }
}
