package app.lyrics

import app.dispatch.MathUtils
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object LyricParser {
    val ROUTER_DATA_KEYS = arrayOf("_ROUTER_DATA", "ROUTER_DATA", "__NEXT_DATA__")
    val TRACK_ID_PATTERN: Pattern = Pattern.compile("(?:^|\\D)(\\d{6,})(?:$|\\D)")

    /** Parses LRC text with its translation and word-timed lines (see [app.lyrics.fetchLyrics]). */
    fun parse(raw: String?, translatedRaw: String?, romanRaw: String?, title: String, artist: String): LyricLines =
        app.lyrics.fetchLyrics(raw, translatedRaw, romanRaw, title, artist)

    fun fetchLyrics(trackIdOrToken: String?, shareHost: String?): LyricsResult? {
        val trackId = extractTrackId(trackIdOrToken) ?: return null

        // The suffix check ignores case, so a host ending in ".CAR" also selects the first URL
        // order.
        val preferCar = shareHost != null && shareHost.endsWith(".car", true)
        // The two share URLs swap order on preferCar, and the track id fills the positional %1$s
        // placeholder.
        val primaryUrl = when {
            preferCar -> "https://music.douyin.com/qishui/share/track?track_id=%1\$s"
            else -> "https://www.qishui.com/share/track?track_id=%1\$s"
        }.format(Locale.US, trackId)

        val secondaryUrl = when {
            preferCar -> "https://www.qishui.com/share/track?track_id=%1\$s"
            else -> "https://music.douyin.com/qishui/share/track?track_id=%1\$s"
        }.format(Locale.US, trackId)

        val referer = when {
            preferCar -> "https://music.douyin.com/"
            else -> "https://www.qishui.com/"
        }

        // The second URL is fetched only when the first returns null, and it always sends the
        // second referer whatever preferCar is.
        var html = PageFetcher.fetch(primaryUrl, referer, "text/html")
        if (html == null) {
            html = PageFetcher.fetch(secondaryUrl, "https://www.qishui.com/", "text/html")
        }
        val pageHtml = html ?: return null

        var payload: JSONObject? = null
        // Keys are tried in array order, and within a key every occurrence is tried until one
        // yields a parseable object; the break inside the while only leaves the occurrence loop,
        // so the check below stops the key loop.
        for (key in ROUTER_DATA_KEYS) {
            var keyIndex = pageHtml.indexOf(key, 0, false)
            while (keyIndex >= 0) {
                val braceIndex = pageHtml.indexOf('{', keyIndex + key.length, false)
                // The opening brace must start at most 120 characters after the key ends: for
                // "_ROUTER_DATA" (12 characters) found at 500, the brace may sit no later than
                // index 632.
                if (braceIndex >= 0 && braceIndex - (keyIndex + key.length) <= 120) {
                    val end = findJsonBlockEnd(pageHtml, braceIndex)
                    if (end >= 0) {
                        val jsonStr = pageHtml.substring(braceIndex, end + 1)
                        // A parse failure becomes null, so the search moves on to the next
                        // occurrence instead of throwing.
                        payload = runCatching { JSONObject(jsonStr) }.getOrNull()
                        if (payload != null) {
                            break
                        }
                    }
                }
                keyIndex = pageHtml.indexOf(key, keyIndex + key.length, false)
            }
            if (payload != null) {
                break
            }
        }
        val data = payload ?: return null

        // Both spellings are accepted, and absent ones are dropped, so later steps see only
        // objects that exist.
        val loaderData = arrayOf(
            data.optJSONObject("loaderData"),
            data.optJSONObject("loader_data")
        ).filterNotNull()

        val trackPages = ArrayList<JSONObject>()
        for (loader in loaderData) {
            arrayOf(
                loader.optJSONObject("track_page"),
                loader.optJSONObject("trackPage")
            ).filterNotNull().toCollection(trackPages)
        }

        // Options are gathered in loader order and then key order, and that order decides which
        // sentence array wins below.
        val audioWithLyricsById = ArrayList<JSONObject>()
        for (page in trackPages) {
            arrayOf(
                page.optJSONObject("audioWithLyricsOption"),
                page.optJSONObject("audioWithLyric"),
                page.optJSONObject("audioWithLyrics"),
                page.optJSONObject("audioWithLyricOption"),
                page.optJSONObject("audio_with_lyrics_option"),
                page.optJSONObject("lyricsOption")
            ).filterNotNull().toCollection(audioWithLyricsById)
        }

        var sentences: JSONArray? = null
        val sentenceCandidates = ArrayList<JSONArray>()
        for (option in audioWithLyricsById) {
            // A "sentences" array directly on the option takes precedence, and even an empty one
            // stops the nested lyrics.sentences lookup for that option.
            val directSentences = option.optJSONArray("sentences")
            if (directSentences != null) {
                sentenceCandidates.add(directSentences)
            } else {
                val lyricsNode = option.optJSONObject("lyrics")
                if (lyricsNode != null) {
                    val nestedSentences = lyricsNode.optJSONArray("sentences")
                    if (nestedSentences != null) {
                        sentenceCandidates.add(nestedSentences)
                    }
                }
            }
        }

        // Only the first non-empty candidate is used; empty ones are passed over.
        for (candidate in sentenceCandidates) {
            if (candidate.length() > 0) {
                sentences = candidate
                break
            }
        }

        // When no option gives a non-empty array, the whole payload is searched instead.
        if (sentences == null) {
            sentences = findSentenceArray(0, data)
        }

        val sentenceArray = sentences ?: return null

        val main = StringBuilder()
        val translation = StringBuilder()
        val word = StringBuilder()

        for (i in 0 until sentenceArray.length()) {
            val item = sentenceArray.optJSONObject(i) ?: continue
            // "startMs" is preferred over "start_ms"; a sentence with neither, or with a negative
            // start, is skipped.
            val start = item.optLong("startMs", item.optLong("start_ms", -1L))
            if (start < 0L) {
                continue
            }
            // When neither end key is present, the end defaults to the start, so the line duration
            // becomes 0.
            val end = MathUtils.atLeast(item.optLong("endMs", item.optLong("end_ms", start)), start)

            val words = item.optJSONArray("words")
            // Blank sentence text falls back to the words' texts joined without separators and
            // then trimmed; a sentence that ends up empty is skipped.
            val text = item.optString("text").trim().ifEmpty {
                if (words == null) {
                    ""
                } else {
                    buildString {
                        for (j in 0 until words.length()) {
                            val w = words.optJSONObject(j) ?: continue
                            append(w.optString("text"))
                        }
                    }.trim()
                }
            }
            if (text.isEmpty()) {
                continue
            }

            // For example, start 83450 produces "[01:23.45]" followed by the text.
            main.append(formatTimestamp(start)).append(text).append('\n')

            // "translatedText" is read only when "translation" is blank, and the translation line
            // shares the main line's timestamp.
            val translatedText = item.optString("translation")
                .ifBlank { item.optString("translatedText") }
                .trim()
            if (translatedText.isNotEmpty()) {
                translation.append(formatTimestamp(start)).append(translatedText).append('\n')
            }

            // Each line has the form "[start,duration](wordStart,wordDuration,0)token…". For start
            // 1000, end 2500 and a word {startMs 1200, endMs 1700, text "Hi"}, the result is
            // "[1000,1500](1200,500,0)Hi".
            if (words != null && words.length() != 0) {
                val wordLrc = buildString {
                    for (j in 0 until words.length()) {
                        val w = words.optJSONObject(j) ?: continue
                        val token = w.optString("text")
                        // Empty tokens are dropped, but tokens are not trimmed, so spacing inside
                        // the word texts is kept.
                        if (token.isEmpty()) {
                            continue
                        }
                        // A word with no startMs takes the line start, and one with no endMs takes
                        // the line end.
                        val wordStart = MathUtils.atLeast(w.optLong("startMs", start), start)
                        val wordEnd = MathUtils.atLeast(w.optLong("endMs", end), wordStart)
                        append('(')
                            .append(wordStart)
                            .append(',')
                            .append(MathUtils.atLeast(wordEnd - wordStart, 0L))
                            .append(",0)")
                            .append(token)
                    }
                }
                if (wordLrc.isNotEmpty()) {
                    word.append('[')
                        .append(start)
                        .append(',')
                        .append(MathUtils.atLeast(end - start, 0L))
                        .append(']')
                        .append(wordLrc)
                        .append('\n')
                }
            }
        }

        // Trimming removes the trailing newline; the result is null only when no sentence produced
        // main text, while translation and word text may be empty.
        val mainText = main.toString().trim()
        if (mainText.isEmpty()) {
            return null
        }
        val translationText = translation.toString().trim()
        val wordText = word.toString().trim()

        return LyricsResult(mainText, translationText, wordText)
    }

    // Returns the index of the brace closing the object that opens at start, or -1;
    // braces inside string literals are skipped.
    private fun findJsonBlockEnd(text: String, start: Int): Int {
        val length = text.length
        var inString = false
        var escaped = false
        var depth = 0
        var index = start
        while (index < length) {
            val c = text[index]
            // A backslash marks the next character as literal, so an escaped quote does not end
            // the string and braces inside strings are never counted.
            if (inString) {
                if (escaped) {
                    escaped = false
                } else if (c == '\\') {
                    escaped = true
                } else if (c == '"') {
                    inString = false
                }
            } else if (c == '"') {
                inString = true
            } else if (c == '{') {
                depth++
            } else if (c == '}' && --depth == 0) {
                return index
            }
            index++
        }
        return -1
    }

    /**
     * Depth-first search that returns the first match. It recurses into array elements and into
     * object values in the order keys() yields them, and gives up past nesting depth 10.
     */
    fun findSentenceArray(depth: Int, node: Any?): JSONArray? {
        if (node == null || depth > 10) {
            return null
        }

        when (node) {
            is JSONArray -> {
                if (isSentenceArray(node)) {
                    return node
                }
                for (i in 0 until node.length()) {
                    val found = findSentenceArray(depth + 1, node.opt(i))
                    if (found != null) {
                        return found
                    }
                }
            }

            is JSONObject -> {
                // An object's own "sentences" array is checked before any of its values are
                // explored.
                val sentences = node.optJSONArray("sentences")
                if (sentences != null && isSentenceArray(sentences)) {
                    return sentences
                }

                val keys = node.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val found = findSentenceArray(depth + 1, node.opt(key))
                    if (found != null) {
                        return found
                    }
                }
            }
        }

        return null
    }

    /**
     * Only the first element is checked: a non-empty array counts when that element is an object
     * with any of the four keys.
     */
    fun isSentenceArray(array: JSONArray): Boolean {
        if (array.length() <= 0) {
            return false
        }
        val first = array.optJSONObject(0) ?: return false
        return first.has("text") ||
            first.has("words") ||
            first.has("startMs") ||
            first.has("start_ms")
    }

    /**
     * Minutes are not capped, so 83450 ms gives 1 minute, 23 seconds and 45 hundredths, and
     * 3600000 ms gives "[60:00.00]".
     */
    fun formatTimestamp(ms: Long): String {
        val min = ms / 60000L
        val sec = (ms % 60000L) / 1000L
        val cent = (ms % 1000L) / 10L
        return String.format(Locale.US, "[%02d:%02d.%02d]", min, sec, cent)
    }

    fun extractTrackId(input: String?): String? {
        if (input == null) {
            return null
        }
        // Null or blank input yields null without running the pattern.
        val text = input.takeIf { it.isNotBlank() } ?: return null
        val matcher = TRACK_ID_PATTERN.matcher(text)
        // Only the first match is used: "id=12345678&x=999999" gives "12345678", while a run of
        // five digits gives no match.
        return if (matcher.find()) matcher.group(1) else null
    }
}
