package app.lyrics

/** Title clean-up shared by the lyric and cover look-ups. */
object LyricsMeta {
    /** One alternative spelling of a track to search for. */
    data class Entry(val title: String, val artist: String)

    private val bracketNoise = Regex("""\s*[(\[（【《<][^)\]）】》>]*[)\]）】》>]\s*""")
    private val tagNoise = Regex("""(?i)\s*[-–—]?\s*((?<![a-z])(live|remix|remaster(ed)?|cover|dj版)|伴奏|现场版?|抖音版|铃声版|官方版|高音质|无损)\s*$""")
    private val featNoise = Regex("""(?i)\s+(feat\.?|ft\.?)\s+.*$""")

    /** The title without bracketed notes, version tags and featured artists, e.g. "晴天 (Live版)" → "晴天". */
    fun stripNoise(raw: String?): String {
        var t = raw?.trim().orEmpty()
        if (t.isEmpty()) return ""
        val withoutBrackets = bracketNoise.replace(t, " ").trim()
        if (withoutBrackets.isNotEmpty()) t = withoutBrackets
        t = featNoise.replace(t, "").trim()
        val withoutTag = tagNoise.replace(t, "").trim()
        if (withoutTag.isNotEmpty()) t = withoutTag
        return t.replace(Regex("""\s{2,}"""), " ")
    }

    /**
     * Alternative (title, artist) pairs for a track as a media session reports it: the cleaned
     * title, and the first of several artists ("A/B", "A、B", "A & B").
     */
    fun lookup(source: String, title: String, artist: String): List<Entry> {
        if (title.isBlank()) return emptyList()
        val cleaned = stripNoise(title)
        val firstArtist = artist.split('/', '、', ',', '，', '&', ';').firstOrNull()?.trim().orEmpty()
        val result = LinkedHashSet<Entry>()
        if (cleaned.isNotEmpty() && !cleaned.equals(title, ignoreCase = true)) result.add(Entry(cleaned, artist))
        if (firstArtist.isNotEmpty() && firstArtist != artist) result.add(Entry(cleaned.ifEmpty { title }, firstArtist))
        return result.toList()
    }
}
