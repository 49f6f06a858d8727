/*
 * Turns lyric text into LyricLines from two formats. One is LRC lines with [mm:ss.xx] tags, read
 * by parseTimedLines. The other is lines of [start,duration] text with (start,duration,x) word
 * tags, read by parseLyricLines. fetchLyrics is the entry point. It builds a line track from raw,
 * applies the offsets and attaches translations by nearest time. It then picks or merges
 * word-timed lines from romanRaw or raw, and may prepend a title line. normalizeText is the shared
 * key whenever lines from different sources are compared by text.
 */
package app.lyrics

import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Minutes take 1 to 3 digits and seconds exactly 2, with an optional 1 to 3 digit fraction after
 * "." or ":".
 */
internal val timestampPattern = Pattern.compile("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]")
private val offsetPattern = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\]", Pattern.CASE_INSENSITIVE)
private val linePattern = Pattern.compile("^\\[(\\d+),(\\d+)](.*)$")
/**
 * Only the first two numbers of a word tag are captured; the third is matched and ignored.
 */
private val wordPattern = Pattern.compile("\\((\\d+),(\\d+),\\d+\\)")

/**
 * Linear scan where ties keep the earlier entry. It returns "" for an empty list or when the
 * nearest entry is beyond the tolerance. Example: entries at 1000 and 3000, target 2200 and
 * tolerance 1500 give the text at 3000 (distance 800).
 */
internal fun nearestText(lines: List<Pair<Long, String>>, targetMs: Long, tolerance: Long): String {
    var bestText = ""
    var bestDistance = Long.MAX_VALUE
    lines.forEach { (time, text) ->
        val distance = abs(time - targetMs)
        if (distance < bestDistance) {
            bestDistance = distance
            bestText = text
        }
    }
    return if (bestDistance <= tolerance) bestText else ""
}

/**
 * Returns true at the first line that has the [start,duration] prefix and at least one word tag.
 * Lines starting with "{" are skipped.
 */
internal fun isWordLevel(raw: String?): Boolean {
    if (raw.isNullOrBlank()) {
        return false
    }
    var matched = 0
    raw.lineSequence().forEach { line ->
        val trimmed = line.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("{")) {
            return@forEach
        }
        val match = linePattern.matcher(trimmed)
        if (match.matches() && wordPattern.matcher(trimmed).find()) {
            matched++
            if (matched >= 1) {
                return true
            }
        }
    }
    return false
}

// 把主轴中逐字歌词里没有、且早于首个共有行的行并入逐字歌词
internal fun mergeLyrics(primary: LyricLines, fallback: LyricLines): LyricLines {
    val primaryLines = primary.lines
    // With no primary lines the fallback is returned as is.
    if (primaryLines.isEmpty()) {
        return fallback
    }
    val fallbackLines = fallback.lines
    val fallbackTextSet = fallbackLines
        .asSequence()
        .map { normalizeText(it.text) }
        .filter { it.isNotEmpty() }
        .toHashSet()
    // Time of the first primary line whose text also appears in the fallback. Unshared primary
    // lines at or after it are dropped. Example: primary lines at 0 ("Song - Band"), 4000
    // ("hello") and 8000 ("extra"), where the fallback has "hello", keep only the line at 0.
    val firstInterleavedFallbackTime = primaryLines.firstNotNullOfOrNull { line ->
        normalizeText(line.text).takeIf { normalized ->
            normalized.isNotEmpty() && fallbackTextSet.contains(normalized)
        }?.let { line.timeMs }
    }
    val missing = primaryLines.filter { line ->
        val normalized = normalizeText(line.text)
        if (normalized.isEmpty() || fallbackTextSet.contains(normalized)) {
            return@filter false
        }
        // When no text is shared, every non-empty primary line is kept.
        firstInterleavedFallbackTime == null || line.timeMs < firstInterleavedFallbackTime
    }
    if (missing.isEmpty()) {
        return fallback
    }
    val combined = ArrayList<LyricLine>(missing.size + fallbackLines.size)
    combined.addAll(missing)
    combined.addAll(fallbackLines)
    // sortedBy is stable, so at equal times the primary lines come before the fallback lines.
    return LyricLines(combined.sortedBy { it.timeMs })
}

internal fun normalizeText(text: String): String {
    val lower = text.lowercase(Locale.ROOT)
    // Example: "Hello, World!" becomes "helloworld".
    return Pattern.compile("[\\p{P}\\s]+").matcher(lower).replaceAll("")
}

/**
 * Returns null for a blank title; the artist part is added only if it is non-blank.
 */
private fun buildSearchKey(title: String, artist: String): String? {
    val safeTitle = title.trim()
    if (safeTitle.isEmpty()) {
        return null
    }
    val safeArtist = artist.trim()
    return if (safeArtist.isNotEmpty()) "$safeTitle - $safeArtist" else safeTitle
}

/**
 * 解析 LRC 行轴并贴上翻译；有逐字歌词时与其合并，
 * 开头几行里找不到标题时在最前面补一行“标题 - 歌手”。
 */
fun fetchLyrics(
    raw: String?,
    translatedRaw: String? = null,
    romanRaw: String? = null,
    title: String = "",
    artist: String = "",
): LyricLines {
    val offset = parseOffset(raw)
    // Each offset shifts the times of its own text. For example, [offset:200] in raw moves every
    // line 200 ms later, and [offset:-50] in the translation moves its times 50 ms earlier.
    val translatedOffset = parseOffset(translatedRaw)
    // Example: a raw line at 10000 with offset 200 becomes 10200, and a translation line at 11000
    // (distance 800) is attached because it is within 1500 ms. Shifted times are clamped at 0.
    val baseLines = run {
        val lines = parseTimedLines(raw)
        if (lines.isEmpty()) {
            LyricLines(emptyList())
        } else {
            val translation = parseTimedLines(translatedRaw).map { (t, s) -> (t + translatedOffset) to s }
            LyricLines(
                lines.map { (time, text) ->
                    LyricLine(
                        (time + offset).coerceAtLeast(0L),
                        text,
                        nearestText(translation, time + offset, 1500L),
                    )
                },
            )
        }
    }

    // Word lines come from romanRaw, with text-matched timing taken from raw's LRC lines.
    val wordLines = parseLyricLines(romanRaw, raw, translatedRaw)
    // When raw has LRC lines but romanRaw is not word-level, the romanRaw word lines are discarded
    // and baseLines are used.
    var lines = when {
        // The word lines form the main track, and baseLines only supply unshared lines earlier
        // than the first shared text.
        wordLines.lines.isNotEmpty() && isWordLevel(romanRaw) -> mergeLyrics(baseLines, wordLines)
        baseLines.lines.isEmpty() -> {
            // No LRC lines in raw: use the romanRaw word lines, otherwise try raw itself as
            // word-timed. mergeLyrics returns orig directly here because baseLines is empty.
            when {
                wordLines.lines.isNotEmpty() -> wordLines
                else -> {
                    val orig = if (isWordLevel(raw)) parseLyricLines(raw, raw, translatedRaw) else null
                    if (orig != null && orig.lines.isNotEmpty()) {
                        mergeLyrics(baseLines, orig)
                    } else {
                        LyricLines(parseLyricLines(raw, raw, translatedRaw).lines.ifEmpty { emptyList() })
                    }
                }
            }
        }
        else -> baseLines
    }

    if (lines.lines.isNotEmpty()) {
        val searchKey = buildSearchKey(title, artist)
        if (searchKey != null) {
            val normalizedTitle = normalizeText(title)
            if (normalizedTitle.isNotEmpty()) {
                val normalizedArtist = normalizeText(artist)
                val normalizedSearchKey = normalizeText(buildSearchKey(title, artist).orEmpty())
                val firstLines = lines.lines
                val firstTime = firstLines.first().timeMs
                // The first eight lines within 8 s of the first line's time are checked for an
                // existing header.
                var early = firstLines.take(8).filter { it.timeMs <= firstTime + 8000L }
                if (early.isEmpty()) {
                    early = firstLines.take(4)
                }
                // A line counts as a header if it equals the normalized key (for example "Song -
                // Band" becomes "songband"), equals the title, or contains both title and artist,
                // such as "Song (feat. X) - Band".
                val looksLikeHeader = early.any { header ->
                    val headerText = normalizeText(header.text)
                    headerText.isNotEmpty() &&
                        (headerText == normalizedSearchKey ||
                            headerText == normalizedTitle ||
                            (
                                normalizedArtist.isNotEmpty() &&
                                    headerText.contains(normalizedTitle, ignoreCase = false) &&
                                    headerText.contains(normalizedArtist, ignoreCase = false)
                                ))
                }
                if (!looksLikeHeader) {
                    // The un-normalized key is placed first at time 0, ahead of any other line at
                    // 0.
                    lines = LyricLines(listOf(LyricLine(0L, searchKey)) + lines.lines)
                }
            }
        }
    }

    return lines
}

/**
 * Only the first [offset:] tag counts. A blank input, a missing tag or an unparsable number gives
 * 0.
 */
private fun parseOffset(raw: String?): Long {
    if (raw.isNullOrBlank()) {
        return 0L
    }
    val matcher = offsetPattern.matcher(raw)
    if (!matcher.find()) {
        return 0L
    }
    return matcher.group(1)?.toLongOrNull() ?: 0L
}

// 解析以 [开始,时长] 开头、带 (开始,时长,x) 逐字时间的行，并按文本匹配的行轴贴上翻译
internal fun parseLyricLines(
    raw: String?,
    timingSourceRaw: String? = null,
    translatedRaw: String? = null,
): LyricLines {
    if (raw.isNullOrBlank()) {
        return LyricLines(emptyList())
    }
    // LRC lines from the timing source are used only to re-anchor the translation lookup by
    // matching text.
    val timingLines = parseTimedLines(timingSourceRaw)
    val translationLines = parseTimedLines(translatedRaw)
    val parsed = ArrayList<LyricLine>()
    raw.lineSequence().forEach { line ->
        val trimmed = line.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("{")) {
            return@forEach
        }
        val match = linePattern.matcher(trimmed)
        if (!match.matches()) {
            return@forEach
        }
        val lineStartMs = match.group(1)?.toLongOrNull() ?: return@forEach
        val explicitLineDuration = match.group(2)?.toLongOrNull() ?: 0L
        val content = match.group(3).orEmpty()
        val words = ArrayList<LyricWord>()
        val wordMatcher = wordPattern.matcher(content)
        // Each tag opens a pending word, and that word's text runs up to the next tag. Example:
        // "(0,300,0)Hel(300,200,0)lo" gives "Hel" at 0 for 300 ms and "lo" at 300 for 200 ms.
        var lastEnd = -1
        var pendingStart = -1L
        var pendingDur = 0L
        while (wordMatcher.find()) {
            if (pendingStart >= 0L && lastEnd >= 0) {
                val token = content.substring(lastEnd, wordMatcher.start())
                words.add(
                    LyricWord(
                        startMs = pendingStart,
                        durationMs = pendingDur,
                        text = token,
                    ),
                )
            }
            val wordStartMs = wordMatcher.group(1)?.toLongOrNull() ?: continue
            pendingStart = wordStartMs
            pendingDur = wordMatcher.group(2)?.toLongOrNull() ?: 0L
            lastEnd = wordMatcher.end()
        }
        // The last pending word takes the rest of the content.
        if (pendingStart >= 0L && lastEnd >= 0) {
            words.add(
                LyricWord(
                    startMs = pendingStart,
                    durationMs = pendingDur,
                    text = content.substring(lastEnd),
                ),
            )
        }
        // A line with no usable word tags becomes one word at the line start, lasting at least 1
        // ms.
        if (words.isEmpty()) {
            val stripped = Pattern.compile("\\(\\d+,\\d+,\\d+\\)").matcher(content).replaceAll("")
            val cleaned = stripped.trim()
            if (cleaned.isEmpty()) {
                return@forEach
            }
            words.add(
                LyricWord(
                    startMs = lineStartMs,
                    durationMs = explicitLineDuration.coerceAtLeast(1L),
                    text = cleaned,
                ),
            )
        }
        // 去掉首尾的空白词，并修剪首尾词两端的空白
        if (words.isNotEmpty()) {
            var first = 0
            while (first < words.size && words[first].text.trim().isEmpty()) {
                first++
            }
            if (first >= words.size) {
                words.clear()
            } else {
                var last = words.lastIndex
                while (last >= first && words[last].text.trim().isEmpty()) {
                    last--
                }
                if (last + 1 < words.size) {
                    words.subList(last + 1, words.size).clear()
                }
                if (first > 0) {
                    words.subList(0, first).clear()
                }
                words[0].let { w ->
                    val t = w.text.trimStart()
                    if (t != w.text) words[0] = w.copy(text = t)
                }
                words[words.lastIndex].let { w ->
                    val t = w.text.trimEnd()
                    if (t != w.text) words[words.lastIndex] = w.copy(text = t)
                }
            }
        }
        // Inner words keep their spaces, so joining with no separator restores the line's spacing.
        val text = words.joinToString(separator = "") { it.text }
        if (text.isEmpty()) {
            return@forEach
        }

        val normalizedTranslationText = normalizeText(text)
        // Looks for an LRC line with the same normalized text, the closest to this line's start,
        // and accepts it within 5000 ms. Example: a word line at 12000 matches "hello" at 12300,
        // and a translation at 12350 falls within the tighter 500 ms window.
        val matchedTime = if (normalizedTranslationText.isNotEmpty()) {
            var bestTime: Long? = null
            var bestDistance = Long.MAX_VALUE
            for ((candidateTime, candidateText) in timingLines) {
                if (normalizeText(candidateText) != normalizedTranslationText) {
                    continue
                }
                val distance = abs(candidateTime - lineStartMs)
                if (distance < bestDistance) {
                    bestDistance = distance
                    bestTime = candidateTime
                }
            }
            if (bestTime != null && bestDistance <= 5000L) {
                bestTime
            } else {
                null
            }
        } else {
            null
        }

        parsed.add(
            LyricLine(
                lineStartMs,
                text,
                if (matchedTime != null) {
                    nearestText(translationLines, matchedTime, 500L)
                } else {
                    // With no matched LRC line, the translation is looked up at the word line's
                    // own start with a wider 2500 ms window.
                    nearestText(translationLines, lineStartMs, 2500L)
                },
                words.toList(),
                explicitLineDuration,
            ),
        )
    }
    return LyricLines(parsed.sortedBy { it.timeMs })
}

private fun parseTimedLines(raw: String?): List<Pair<Long, String>> {
    if (raw.isNullOrBlank()) {
        return emptyList()
    }
    val result = ArrayList<Pair<Long, String>>()
    raw.lineSequence().forEach { line ->
        val trimmed = line.trim()
        if (trimmed.isEmpty()) {
            return@forEach
        }
        val matcher = timestampPattern.matcher(trimmed)
        val starts = ArrayList<Long>()
        var textStart = 0
        // A line with several tags shares one text, such as "[00:10.00][00:40.00]chorus".
        while (matcher.find()) {
            val minute = matcher.group(1)?.toLongOrNull() ?: 0L
            val second = matcher.group(2)?.toLongOrNull() ?: 0L
            val fraction = matcher.group(3).orEmpty()
            // Fractions are scaled to milliseconds: ".5" gives 500 and ".45" gives 450, so
            // [01:02.45] becomes 62450.
            val millis = when (fraction.length) {
                0 -> 0L
                1 -> fraction.toLong() * 100L
                2 -> fraction.toLong() * 10L
                else -> fraction.padEnd(3, '0').toLong()
            }
            starts.add(minute * 60_000L + second * 1_000L + millis)
            // The text starts after the last tag found on the line.
            textStart = matcher.end()
        }
        if (starts.isEmpty()) {
            return@forEach
        }
        val text = trimmed.substring(textStart).trim()
        // Tagged lines whose remaining text is empty or starts with "[" are skipped.
        if (text.isEmpty() || text.startsWith("[")) {
            return@forEach
        }
        starts.forEach { startMs ->
            result.add(startMs to text)
        }
    }
    // Removes exact time-and-text duplicates. The stable sort keeps file order among equal times.
    return result
        .distinctBy { it.first to it.second }
        .sortedBy { it.first }
}
