/*
 * Turns stored lyric data into plain text and builds time tags. decodeHexLyric strips whitespace
 * and turns hex pairs into bytes. It XORs them with the repeating cipherKey through xorBytes,
 * zlib-inflates them with inflate, then takes the LyricContent attribute from the resulting XML
 * and unescapes it. Input that is not even-length hex is only unescaped and trimmed.
 * extractCdataTag and formatTimeTag stand alone, and the three public patterns match timed lyric
 * lines.
 */
package app.lyrics

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.regex.Pattern
import java.util.zip.InflaterInputStream

private val cipherKey = "LYRIC_CIPHER_KEY_PLACEHOLDER".toByteArray(StandardCharsets.US_ASCII)
/**
 * Captures the value lazily, up to a quote followed by optional whitespace and then > or />, so a
 * quote inside the value that is not at the tag's end stays in the capture.
 */
private val lyricContentPattern = Pattern.compile("LyricContent\\s*=\\s*\"([\\s\\S]*?)\"(?=\\s*/?>)")
/**
 * Matches a whole line that starts with two comma-separated integers in brackets, capturing both
 * numbers and the rest of the line.
 */
val lineTimePattern = Pattern.compile("^\\[(\\d+)\\s*,\\s*(\\d+)](.*)$")
/**
 * Each match is text without parentheses or line breaks, followed by two integers in parentheses,
 * and all three parts are captured.
 */
val wordSpanPattern = Pattern.compile("([^()\\r\\n]*)\\((\\d+)\\s*,\\s*(\\d+)\\)")
/**
 * In multiline mode, matches a tag such as [1:23], [01:23.45] or [123:45:678] at the start of any
 * line.
 */
val timeTagPattern = Pattern.compile("(?m)^\\[\\d{1,3}:\\d{2}(?:[.:]\\d{1,3})?]")

// 还原常见的 XML 实体。
private fun String.unescapeXml(): String = replace("&quot;", "\"").replace(
    "&apos;",
    "'"
).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

// 解码十六进制形式的加密歌词：异或解密、解压后取出 LyricContent；不是十六进制时按普通文本处理。
fun String.decodeHexLyric(): String {
    val hex = replace(Regex("\\s+"), "")
    if (hex.isEmpty()) return ""
    // Odd length or any non-hex character sends the original string, with its whitespace kept, to
    // unescapeXml instead.
    if (hex.length and 1 != 0 || hex.any { Character.digit(it, 16) < 0 }) return unescapeXml().trim()
    // A failure in XOR, inflate or charset decoding yields an empty string rather than an
    // exception.
    return runCatching {
        // Each output byte comes from two hex digits, high nibble first, so "4a6B" gives 0x4A and
        // 0x6B.
        val raw = ByteArray(hex.length / 2) { index ->
            ((Character.digit(
                hex[index * 2],
                16
            ) shl 4) or Character.digit(
                hex[index * 2 + 1],
                16
            )).toByte()
        }
        val xml = xorBytes(raw, cipherKey).inflate().toString(StandardCharsets.UTF_8)
        val match = lyricContentPattern.matcher(xml)
        // 找不到 LyricContent 时使用整段解压文本。
        val line = if (match.find()) match.group(1).orEmpty() else xml
        line.unescapeXml().trim()
    }.getOrDefault("")
}

// Each byte XORed with the key byte at the same position, the key repeating.
private fun xorBytes(data: ByteArray, key: ByteArray): ByteArray {
    // An empty key returns an unchanged copy, which also avoids the modulo by zero below.
    if (key.isEmpty()) return data.copyOf()
    // With a key of 4 bytes, data index 5 uses key[1].
    return ByteArray(data.size) { index -> (data[index].toInt() xor key[index % key.size].toInt()).toByte() }
}

// 取出指定标签内 CDATA 段的文本。
fun String?.extractCdataTag(tag: String): String {
    if (isNullOrBlank() || tag.isBlank()) return ""
    val matcher = Pattern.compile(
        "<${Pattern.quote(tag)}[^>]*>.*?<!\\[CDATA\\[(.*?)]]>",
        Pattern.DOTALL
    ).matcher(this)
    // Only the first matching tag is used, and a tag with no CDATA after it gives an empty string.
    return if (matcher.find()) matcher.group(1)?.trim().orEmpty() else ""
}

// 以 zlib 格式解压整个字节数组。
private fun ByteArray.inflate(): ByteArray = InflaterInputStream(ByteArrayInputStream(this)).use { input ->
    ByteArrayOutputStream().use { output ->
        val buffer = ByteArray(4096)
        while (true) {
            val count = input.read(buffer)
            // read returns -1 at end of stream, and a zero count writes nothing.
            if (count < 0) break
            if (count > 0) output.write(buffer, 0, count)
        }
        output.toByteArray()
    }
}

// 将毫秒数格式化为 [mm:ss.xxx] 时间标签。
fun formatTimeTag(millis: Long): String {
    // For 125678 ms, minute is 2, second is 5 and the remainder is 678, giving [02:05.678].
    val minute = millis / 60_000L
    val second = millis / 1_000L % 60L
    val centiSecond = millis % 1_000L
    return "[%02d:%02d.%03d]".format(Locale.ROOT, minute, second, centiSecond)
}
