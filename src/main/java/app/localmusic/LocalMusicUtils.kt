/*
 * Gives static access to a local music player's lyrics parsing, title cleanup, settings and
 * playback-service control. `readEmbeddedLyrics` picks the ID3, MP4 or FLAC reader from the file
 * extension or MIME type and opens the track through `openTrackStream`. Every reader passes its
 * candidate text through `isValidLyrics`. Playback requests store pending data in
 * `LocalMusicPlaybackService` statics first, then go through `startWithService`, which posts to a
 * live service or starts a new one. Liked and recent lists are read from `LikedTracksStore`
 * caches, falling back to the database. In-memory caches and overrides change at once, while
 * writes are handed to `LikedTracksStore.runIo` tasks.
 */
package app.localmusic

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import app.music.AppLabelFormatter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

/**
 * The object holds only constants; the mutable state its methods touch lives in
 * `LocalMusicPlaybackService`, `LikedTracksStore`, `LocalMusicState`, `PlaybackController`,
 * `PlaybackQueue` and the `local_music_prefs` SharedPreferences.
 */
object LocalMusicUtils {
        /**
         * The allowed skip-short thresholds in seconds; `getSkipShortSeconds` replaces any stored
         * value outside this list with 30.
         */
        @JvmField
        val SKIP_SHORT_OPTIONS_SEC: IntArray = intArrayOf(0, 15, 30, 60, 120)

        /**
         * The largest number of queue keys `saveQueueState` stores; longer queues keep a window of
         * this many keys around the current track.
         */
        private const val QUEUE_RESTORE_MAX_KEYS = 200

        /**
         * Decodes an ID3v2 synchsafe integer, where each of four bytes carries only its low 7
         * bits. For example, bytes 00 00 02 01 give 2×128 + 1 = 257. The result fits in 28 bits
         * and is never negative.
         */
        @JvmStatic
        fun readSynchsafeInt(i: Int, bytes: ByteArray): Int {
            // -1 signals that fewer than four bytes remain; ID3 callers treat sizes of zero or
            // below as invalid.
            if (i + 4 > bytes.size) return -1
            return ((bytes[i].toInt() and 0x7F) shl 21) or
                   ((bytes[i + 1].toInt() and 0x7F) shl 14) or
                   ((bytes[i + 2].toInt() and 0x7F) shl 7) or
                   (bytes[i + 3].toInt() and 0x7F)
        }

        /**
         * Reads a plain 32-bit big-endian integer, so 00 00 01 00 gives 256. A first byte of 0x80
         * or more gives a negative result, and -1 means the array is too short.
         */
        @JvmStatic
        fun readBigEndianInt(i: Int, bytes: ByteArray): Int {
            if (i + 4 > bytes.size) return -1
            return ((bytes[i].toInt() and 0xFF) shl 24) or
                   ((bytes[i + 1].toInt() and 0xFF) shl 16) or
                   ((bytes[i + 2].toInt() and 0xFF) shl 8) or
                   (bytes[i + 3].toInt() and 0xFF)
        }

        /**
         * Maps the ID3v2 text-encoding byte to a charset: 1 is UTF-16 with a byte-order mark, 2 is
         * UTF-16BE, 3 is UTF-8. Both 0 and any unknown value decode as ISO-8859-1.
         */
        @JvmStatic
        fun charsetForEncoding(encoding: Int): Charset {
            return when (encoding) {
                1 -> Charsets.UTF_16
                2 -> Charsets.UTF_16BE
                3 -> Charsets.UTF_8
                else -> Charsets.ISO_8859_1
            }
        }

        /** Returns the index just past the text terminator, or the array size when there is none. */
        @JvmStatic
        fun findTextTerminator(bytes: ByteArray, start: Int, encoding: Int): Int {
            // The UTF-16 encodings end text with two zero bytes, checked in steps of two from
            // `start`. For example, with start 4 and zeros at 6 and 7, the result is 8. A lone
            // zero at an odd offset is not taken as a terminator.
            var i = start
            if (encoding == 1 || encoding == 2) {
                while (i + 1 < bytes.size) {
                    if (bytes[i].toInt() == 0 && bytes[i + 1].toInt() == 0) return i + 2
                    i += 2
                }
            } else {
                // Single-byte encodings and UTF-8 end text at the first zero byte.
                while (i < bytes.size) {
                    if (bytes[i].toInt() == 0) return i + 1
                    i++
                }
            }
            return bytes.size
        }

        /**
         * Returns null for an empty or inverted range; `runCatching` also turns an out-of-range
         * slice into null instead of an exception.
         */
        @JvmStatic
        fun decodeString(bytes: ByteArray, start: Int, end: Int, charset: Charset): String? {
            if (start >= end) return null
            return runCatching { String(bytes, start, end - start, charset) }.getOrNull()
        }

        /**
         * Reads the ID3v2 header and loads the whole tag, up to 2 MiB, into memory. It then walks
         * the frames in order and returns the first usable USLT or COMM text. Structural problems
         * give null, while IOException from the stream propagates. The stream is left positioned
         * after the tag.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readId3Lyrics(inputStream: InputStream): String? {
            val id3Header = ByteArray(10)
            // The header is taken from a single read call, so a stream that delivers fewer than 10
            // bytes on its first read yields null.
            if (inputStream.read(id3Header) != 10) return null
            if (id3Header[0] != 'I'.code.toByte() || id3Header[1] != 'D'.code.toByte() || id3Header[2] != '3'.code.toByte()) return null

            // From major version 4 on, frame sizes are synchsafe; older versions use plain
            // big-endian frame sizes.
            val versionMajor = id3Header[3].toInt() and 0xFF
            // In this flags byte, bit 0x40 marks an extended header that precedes the first frame.
            val flags = id3Header[5]
            val tagSize = readSynchsafeInt(6, id3Header)
            // 2,097,152 bytes (2 MiB) caps the buffer allocated below; a synchsafe size could
            // otherwise reach 268,435,455.
            if (tagSize <= 0 || tagSize > 2_097_152) return null

            val tagData = if (tagSize > 0 && tagSize <= 2_097_152) {
                ByteArray(tagSize).also { buf ->
                    var offset = 0
                    var ok = true
                    // `InputStream.read` may return fewer bytes than requested, so the loop keeps
                    // filling. Hitting the end of the stream before `tagSize` bytes arrive returns
                    // null rather than parsing a partial tag.
                    while (offset < tagSize) {
                        val n = inputStream.read(buf, offset, tagSize - offset)
                        if (n <= 0) {
                            ok = false
                            break
                        }
                        offset += n
                    }
                    if (!ok) return null
                }
            } else null ?: return null
            var pos = 0

            val hasExtendedHeader = (flags.toInt() and 0x40) != 0
            // The frame walk starts after the extended header: `extSize` + 4 bytes, clamped to the
            // tag. For example, `extSize` 6 puts the first frame at offset 10.
            if (hasExtendedHeader && tagData.size >= 4) {
                val extSize = if (versionMajor >= 4) {
                    readSynchsafeInt(0, tagData)
                } else {
                    readBigEndianInt(0, tagData)
                }
                pos = (extSize + 4).coerceIn(0, tagData.size)
            }

            // Each frame has a 10-byte header (4-byte ID, 4-byte size, 2 flag bytes) followed by
            // `frameSize` payload bytes. The loop exits only through return: on a found value, on
            // padding, or on any malformed frame.
            while (true) {
                val frameStart = pos + 10
                // Because `frameStart` = pos + 10 is checked first, `tagData[pos]` is always in
                // range. A zero byte where an ID should start marks padding, so there are no more
                // frames. For example, with a 100-byte tag and pos 92, `frameStart` is 102 and the
                // walk stops.
                if (frameStart > tagData.size || tagData[pos].toInt() and 0xFF == 0) return null
                val frameId = String(tagData, pos, 4, Charsets.ISO_8859_1)
                val frameSize = if (versionMajor >= 4) {
                    readSynchsafeInt(pos + 4, tagData)
                } else {
                    readBigEndianInt(pos + 4, tagData)
                }
                // A zero or negative size (including -1 from a short read) ends the walk with
                // null.
                if (frameSize <= 0) return null
                val frameEnd = frameStart + frameSize
                if (frameEnd > tagData.size) return null

                // `pos` moves past this frame before its ID is checked, so frames that are neither
                // USLT nor COMM are simply skipped.
                val frameData = tagData.copyOfRange(frameStart, frameEnd)
                pos = frameEnd

                if (frameId == "USLT") {
                    // Format: [encoding][3 lang bytes][description\0][lyrics]
                    if (frameData.isNotEmpty()) {
                        val encoding = frameData[0].toInt() and 0xFF
                        if (frameData.size >= 5) {
                            // Example with UTF-8: bytes [03]['e']['n']['g'][00]['L']… have a
                            // terminator at index 4, so `findTextTerminator` returns 5 and the
                            // lyrics start there.
                            val charset = charsetForEncoding(encoding)
                            // Skip encoding(1) + language(3): text starts after
                            // the content-description null terminator
                            val textStart = findTextTerminator(frameData, 4, encoding)
                            // A result equal to the frame size means there is no terminator or no
                            // text after it, so the search moves on to later frames.
                            if (textStart < frameData.size) {
                                val cleaned = decodeString(frameData, textStart, frameData.size, charset)?.trim()
                                // Blank text after trimming does not stop the walk; a later USLT
                                // or COMM frame can still supply lyrics.
                                if (!cleaned.isNullOrEmpty()) return cleaned
                            }
                        }
                    }
                }

                if (frameId == "COMM") {
                    if (frameData.isNotEmpty()) {
                        val encoding = frameData[0].toInt() and 0xFF
                        // Format as USLT: [encoding][3 lang bytes][description\0][text]
                        val descEnd = findTextTerminator(frameData, 4, encoding)
                        // `descEnd` points just past the description terminator, so the
                        // terminator's width (2 bytes for UTF-16, 1 otherwise) is subtracted to
                        // get the description alone. An empty description gives an empty range, so
                        // `desc` is null and `descLower` is empty.
                        if (descEnd < frameData.size) {
                            val desc = decodeString(frameData, 4, descEnd - (if (encoding == 1 || encoding == 2) 2 else 1), charsetForEncoding(encoding))
                            val descLower = desc?.lowercase(Locale.ROOT).orEmpty()
                            val value = decodeString(frameData, descEnd, frameData.size, charsetForEncoding(encoding))?.trim().orEmpty().ifEmpty { null }
                            // The value must pass `isValidLyrics` in every case; a description
                            // mentioning "lyric" does not loosen that test.
                            if (value != null && (descLower.contains("lyric") || isValidLyrics(value)) && isValidLyrics(value)) {
                                return value
                            }
                        }
                    }
                }
            }
        }

        /**
         * Buffers at most the first 2 MiB of the stream and searches it byte by byte for the
         * lyrics atom type, without walking the MP4 box tree. A lyrics atom beyond the first 2 MiB
         * is therefore not found. Each match is tried first within the atom's declared size, then
         * within a fixed window, and the first valid text wins.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readMp4Lyrics(inputStream: InputStream): String? {
            // Phase 1: Read input stream incrementally
            val baos = ByteArrayOutputStream(65536)
            val buf = ByteArray(16384)
            var totalRead = 0
            while (totalRead < 2_097_152) {
                // `minOf` keeps the total at or under 2 MiB. For example, after 2,090,000 bytes
                // the next request is for at most 7,152 bytes.
                val read = inputStream.read(buf, 0, minOf(buf.size, 2_097_152 - totalRead))
                if (read <= 0) break
                baos.write(buf, 0, read)
                totalRead += read
            }
            // An empty stream returns null before any search.
            val fileData: ByteArray = if (totalRead > 0) baos.toByteArray() else return null
            // The type is four ISO-8859-1 bytes: 0xA9 followed by "lyr".
            val lyricsMarker = "\u00A9lyr".toByteArray(Charsets.ISO_8859_1)
            for (i in fileData.indices) {
                // The scan stops 8 bytes short of the end so that a match still has room for data
                // after its type.
                if (i + 8 >= fileData.size) break
                if (i + lyricsMarker.size <= fileData.size) {
                    var match = true
                    for (j in lyricsMarker.indices) {
                        if (fileData[i + j] != lyricsMarker[j]) {
                            match = false
                            break
                        }
                    }
                    if (match) {
                        if (i >= 4) {
                            // The four bytes before the type hold the atom size. `endPos` is
                            // clamped to at least i + 4 and at most the buffer size, so a garbage
                            // size cannot go out of range. For example, i = 1000 and size 300 give
                            // `endPos` 1296.
                            val atomSize = readBigEndianInt(i - 4, fileData)
                            val endPos = (i - 4 + atomSize).coerceIn(i + 4, fileData.size)
                            val result = readMp4DataAtom(fileData, i + 4, endPos)
                            if (result != null) return result
                        }
                        // Used when no size is available or nothing valid was found within it: the
                        // next 4,100 bytes after the type are searched instead.
                        val fallback = readMp4DataAtom(fileData, i + 4, minOf(i + 4100, fileData.size))
                        if (fallback != null) return fallback
                    }
                }
            }
            return null
        }

        /**
         * Looks for a "data" child atom between `start` and `end` and decodes its payload as
         * UTF-8. If none is found, the raw range is decoded instead. Either path returns null
         * unless `isValidLyrics` accepts the text.
         */
        @JvmStatic
        fun readMp4DataAtom(data: ByteArray, start: Int, end: Int): String? {
            val marker = "data".toByteArray(Charsets.ISO_8859_1)
            // When `end` - 16 ≤ `start`, the range is empty and only the raw fallback below runs.
            for (i in start until (end - 16)) {
                if (i + marker.size > data.size) continue
                var match = true
                for (j in marker.indices) {
                    if (data[i + j] != marker[j]) {
                        match = false
                        break
                    }
                }
                if (!match) continue
                // A real data atom has a 4-byte size in front of its type, so a match in the first
                // four bytes is ignored.
                if (i < 4) continue
                // The payload follows the 8-byte type/flags header of the data atom
                val dataStart = if (i + 12 <= end) i + 12 else i + 8
                // The fallback offset i + 8 is used when i + 12 passes `end`. For example, with
                // "data" at 100, the payload starts at 112.
                if (dataStart >= end) return null
                val text = runCatching {
                    // The payload runs to `end` and has control characters and NULs trimmed from
                    // both ends. The first "data" match decides the result even when its text is
                    // rejected, and accepted text is cut to 200,000 characters.
                    String(data, dataStart, end - dataStart, Charsets.UTF_8).trim { it <= ' ' || it == '\u0000' }
                }.getOrNull()?.trim().orEmpty()
                return text.takeIf { it.isNotEmpty() && isValidLyrics(it) }?.take(200000)
            }
            // With no data atom found, up to 200,000 bytes of the range are decoded with NULs
            // removed. Any header bytes stay in the text, so only `isValidLyrics` decides.
            val text = runCatching {
                String(data, start, minOf(end - start, 200000), Charsets.UTF_8)
            }.getOrNull()?.replace("\u0000", "")?.trim().orEmpty()
            return text.takeIf { isValidLyrics(it) }
        }

        /**
         * Checks the "fLaC" magic and then reads metadata blocks in order. Each block has a 1-byte
         * header with the last-block flag in bit 0x80 and the type in the low 7 bits, followed by
         * a 24-bit big-endian size. Only type 4 (VORBIS_COMMENT) is parsed. A shared 2 MiB budget
         * bounds how much is read.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readFlacLyrics(inputStream: InputStream): String? {
            val magic = ByteArray(4)
            if (inputStream.read(magic) != 4) return null
            if (String(magic, Charsets.US_ASCII) != "fLaC") return null

            // The budget loses 4 for each block header and the block's size for each body.
            var remaining = 2_097_152
            while (remaining > 0) {
                val blockHeader = ByteArray(4)
                if (inputStream.read(blockHeader) != 4) break
                remaining -= 4
                val blockType = blockHeader[0].toInt() and 0x7F
                val isLast = (blockHeader[0].toInt() and 0x80) != 0
                val blockSize = ((blockHeader[1].toInt() and 0xFF) shl 16) or
                    ((blockHeader[2].toInt() and 0xFF) shl 8) or
                    (blockHeader[3].toInt() and 0xFF)
                // A 24-bit size is never negative. A block larger than the remaining budget ends
                // the walk with null.
                if (blockSize < 0 || blockSize > remaining) break
                val blockData = if (blockSize > 0 && blockSize <= 2_097_152) {
                    ByteArray(blockSize).also { buf ->
                        var offset = 0
                        var ok = true
                        while (offset < blockSize) {
                            val n = inputStream.read(buf, offset, blockSize - offset)
                            if (n <= 0) {
                                ok = false
                                break
                            }
                            offset += n
                        }
                        if (!ok) return null
                    }
                } else null ?: return null
                // Subtracting only after the body is read keeps `remaining` equal to the bytes
                // still allowed.
                remaining -= blockSize

                if (blockType == 4) {
                    // VORBIS_COMMENT: little-endian lengths, vendor string, then KEY=value comments
                    val lyrics = run vorbis@{
                        // Eight bytes is the minimum for the vendor length plus the comment count.
                        if (blockData.size < 8) return@vorbis null
                        // Vorbis lengths are little-endian, so bytes 0A 00 00 00 give a vendor
                        // length of 10 and the comment count at offset 14.
                        val vendorLength = ByteBuffer.wrap(blockData, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
                        if (vendorLength < 0) return@vorbis null
                        val countOffset = 4 + vendorLength
                        if (countOffset > blockData.size) return@vorbis null
                        if (countOffset + 4 > blockData.size) return@vorbis null
                        val commentCount = ByteBuffer.wrap(blockData, countOffset, 4).order(ByteOrder.LITTLE_ENDIAN).int
                        if (commentCount < 0) return@vorbis null
                        var offset = countOffset + 4
                        var fallbackComment: String? = null
                        // At most 256 comments are examined, however large the stated count is.
                        for (index in 0 until commentCount.coerceAtMost(256)) {
                            // Each comment is a 4-byte little-endian length followed by a UTF-8
                            // "KEY=value" string.
                            val commentStart = offset + 4
                            if (commentStart > blockData.size) return@vorbis fallbackComment
                            val commentLength = ByteBuffer.wrap(blockData, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
                            if (commentLength < 0) return@vorbis fallbackComment
                            // `offset` moves past this comment before it is decoded, so comments
                            // skipped below still advance the walk.
                            offset = commentStart + commentLength
                            if (offset > blockData.size) return@vorbis fallbackComment
                            val comment = String(blockData, commentStart, commentLength, Charsets.UTF_8)
                            val separator = comment.indexOf('=')
                            // A separator index of -1 (no '=') or 0 (empty key) skips the comment.
                            if (separator <= 0) continue
                            val key = comment.substring(0, separator).uppercase(Locale.ROOT)
                            val value = comment.substring(separator + 1).trim()
                            if (value.isEmpty()) continue
                            // Exact lyric keys return at once when valid and otherwise record the
                            // first value. Any other key containing LYRIC, such as a
                            // language-suffixed one, returns only when valid.
                            when (key) {
                                "LYRICS", "UNSYNCED LYRICS", "UNSYNCEDLYRICS", "LYRIC" -> {
                                    if (isValidLyrics(value)) return@vorbis value
                                    if (fallbackComment == null) fallbackComment = value
                                }
                                else -> if (key.contains("LYRIC") && isValidLyrics(value)) return@vorbis value
                            }
                        }
                        fallbackComment?.takeIf { isValidLyrics(it) }
                    }
                    if (lyrics != null) return lyrics
                }
                // The last-block flag ends the walk after that block has been examined.
                if (isLast) break
            }
            return null
        }

        /**
         * Accepts text of at least 4 characters that either contains a timestamp of the form
         * [m:s], [m:s.x] or [m:s:x] anywhere, or has two or more non-blank lines. For example,
         * "[00:12.50]Hi" passes, while the single line "Hello world" fails. The pattern is
         * compiled on every call.
         */
        @JvmStatic
        fun isValidLyrics(s: String): Boolean {
            if (s.length < 4) return false
            val pattern = Pattern.compile("\\[\\d{1,3}:\\d{1,2}(?:[.:]\\d{1,3})?]")
            if (pattern.matcher(s).find()) return true
            // Otherwise require at least two non-blank lines
            return s.lineSequence().count { it.trim().isNotEmpty() } >= 2
        }

        /**
         * Returns the cached recent list if present. Otherwise it loads from the database only
         * when migration has finished and is not running; a failed load is cached as empty. While
         * migration is pending, it starts migration and returns an empty list without caching, so
         * a later call loads again.
         */
        @JvmStatic
        fun getRecentTrackKeys(context: Context): List<String> {
            var recent = LikedTracksStore.recentCache
            if (recent == null) {
                if (LikedTracksStore.migrated.get() && !LikedTracksStore.isMigrationRunning()) {
                    recent = kotlin.runCatching { LikedTracksStore.loadRecent(MusicLibraryStore.getDatabase(context)) }
                        .getOrDefault(emptyList())
                    LikedTracksStore.recentCache = recent
                } else {
                    LikedTracksStore.ensureMigrated(context)
                    recent = emptyList()
                }
            }
            return recent
        }

        /**
         * When the recent cache is loaded, it moves the key to the front, drops the older copy and
         * keeps at most 80 entries. For example, [a, b, c] plus b gives [b, a, c]. The
         * `CoreBootstrapTask` is queued on `runIo` even when the cache is not loaded.
         */
        @JvmStatic
        fun addRecentTrack(context: Context, trackKey: String) {
            val key = trackKey.trim()
            if (key.isEmpty()) return
            LikedTracksStore.recentCache?.let { cache ->
                val updated = ArrayList<String>(cache.size + 1)
                updated.add(key)
                cache.forEach { k -> if (k != key) updated.add(k) }
                while (updated.size > 80) updated.removeAt(updated.lastIndex)
                LikedTracksStore.recentCache = updated
            }
            val appContext = context.applicationContext
            val task = CoreBootstrapTask(appContext, key, 0)
            LikedTracksStore.runIo("", task)
        }

        /**
         * The setting defaults to true when it was never written.
         */
        @JvmStatic
        fun isRememberPositionEnabled(context: Context): Boolean {
            return context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                .getBoolean("remember_position", true)
        }

        /**
         * Drops placeholder artist values, then tries to split the title into artist and title
         * parts. Spaced separators are tried first, then bare ones. For example, title "Foo - Bar"
         * with a blank artist gives title "Bar", artist "Foo". Without a split, a known artist's
         * name is stripped out of the title.
         */
        @JvmStatic
        fun parseTitleArtist(rawTitle: String?, rawArtist: String?): TitleArtist {
            val title = rawTitle?.trim() ?: ""
            val trimmedArtist = rawArtist?.trim() ?: ""
            val knownArtist: String? = if (!trimmedArtist.isBlank()) {
                // This lower-casing uses the device locale; the non-Latin placeholders are
                // compared exactly.
                val lower = trimmedArtist.lowercase(Locale.getDefault())
                if (lower == "unknown" || lower == "unknown artist" || lower == "<unknown>"
                    || trimmedArtist == "未知" || trimmedArtist == "未知歌手" || trimmedArtist == "未知艺术家"
                    || trimmedArtist == "-") null else trimmedArtist
            } else null
            val artist = knownArtist ?: ""
            if (title.isEmpty()) return TitleArtist("", artist)

            var split: Pair<String, String>? = null
            // Spaced separators come first, so "Jean-Paul - Song" splits at " - " and the hyphen
            // inside the name is kept.
            for (separator in arrayOf(" - ", " – ", " — ", " － ", " | ")) {
                split = splitAround(title, separator)
                if (split != null) break
            }
            if (split == null) {
                for (separator in arrayOf("-", "–", "—", "_")) {
                    split = splitAround(title, separator)
                    if (split != null) break
                }
            }
            if (split != null) {
                val (left, right) = split
                // The left part replaces the tag artist when the artist is blank, or when the
                // artist contains the left part without being equal to it or contained in it. For
                // example, artist "Foo Band" with left "Foo" gives "Foo". The right part always
                // becomes the title.
                val resolvedArtist = if (artist.isBlank() || (!artist.equals(left, ignoreCase = true)
                        && !left.contains(artist, ignoreCase = true) && artist.contains(left, ignoreCase = true))) left else artist
                return TitleArtist(right, resolvedArtist)
            }
            if (!artist.isBlank() && title.contains(artist, ignoreCase = true) && !title.equals(artist, ignoreCase = true)) {
                // Every case-insensitive occurrence of the artist is removed. For example, "Foo
                // Song" with artist "Foo" leaves " Song", which is trimmed to "Song".
                val stripped = title.replace(artist, "", ignoreCase = true)
                // Strip separators and spaces left around the removed artist name
                val cleaned = stripped.trim {
                    // The trimmed characters are control characters and spaces, hyphen, en and em
                    // dashes, underscore, middle dot and vertical bar.
                    it <= ' ' || it == '-' || it == '\u2013' || it == '\u2014' || it == '_' || it == '\u00b7' || it == '|'
                }.trim()
                if (!cleaned.isBlank()) return TitleArtist(cleaned, artist)
            }
            return TitleArtist(title, artist)
        }

        /**
         * Splits at the first occurrence only. The separator must have text on both sides, both
         * parts must be non-blank after trimming, and the left part must have at least 2
         * characters. So "A-B" with "-" gives null, while "AB-C" gives ("AB", "C").
         */
        @JvmStatic
        fun splitAround(s: String, separator: String): Pair<String, String>? {
            val index = s.indexOf(separator)
            if (index > 0 && index < s.length - separator.length) {
                val left = s.substring(0, index).trim()
                val right = s.substring(separator.length + index).trim()
                if (!left.isBlank() && !right.isBlank()) {
                    if (left.length < 2) return null
                    return Pair(left, right)
                }
            }
            return null
        }

        /**
         * Restores the saved session when position memory is on. While the store is loading, it
         * schedules a retry on the service's main handler every 400 ms, using one attempt each
         * time, and gives up at 0. Otherwise it loads the resume snapshot. It then hands the
         * restore to a live service, or records auto-play and starts the service with the RESTORE
         * action.
         */
        @JvmStatic
        fun restorePlayback(context: Context, isPlayingFlag: Boolean, attempt: Int) {
            if (!context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                    .getBoolean("remember_position", true)) {
                clearRestoreState()
                return
            }
            val appCtx = context.applicationContext
            if (LikedTracksStore.isLoading()) {
                if (attempt <= 0) {
                    clearRestoreState()
                    return
                }
                LikedTracksStore.ensureMigrated(appCtx)
                // Retry later with one attempt fewer
                LocalMusicPlaybackService.appContext = appCtx
                // The play flag is OR'ed in, so a retry carrying false cannot cancel an earlier
                // request to resume playing.
                LocalMusicPlaybackService.restoreInProgress = LocalMusicPlaybackService.restoreInProgress || isPlayingFlag
                LocalMusicPlaybackService.restoreAttempts = attempt - 1
                val restoreHandler = LocalMusicPlaybackService.mainHandler
                val restoreRunnable = LocalMusicPlaybackService.taskLimiter
                // Removing before posting keeps at most one retry pending.
                restoreHandler.removeCallbacks(restoreRunnable)
                restoreHandler.postDelayed(restoreRunnable, 400L)
                return
            }
            // This cancels any queued retry and resets the counters before the actual load.
            clearRestoreState()
            val restoredSnapshot = run {
                if (!appCtx.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).getBoolean("remember_position", true)) return@run null
                LikedTracksStore.loadResumeSnapshot(appCtx)
            }
            if (restoredSnapshot == null) {
                // If the store began loading after the check above, the call goes through again
                // with the same attempt count and takes the retry path.
                if (LikedTracksStore.isLoading()) {
                    restorePlayback(appCtx, isPlayingFlag, attempt)
                }
                return
            }
            val restoreService = LocalMusicPlaybackService.instance
            if (restoreService != null) {
                restoreService.handler.post { restoreService.restorePlayback(isPlayingFlag) }
                return
            }
            synchronized(LocalMusicPlaybackService.restoreLock) {
                // `pendingAutoPlay` is a nullable Boolean: once true it stays true, and null means
                // no restore is waiting. It is written under `restoreLock`, which
                // `startWithService` also uses when it clears the value.
                LocalMusicPlaybackService.pendingAutoPlay = LocalMusicPlaybackService.pendingAutoPlay == true || isPlayingFlag
            }
            startWithService(appCtx, "com.fenvevia.qiangu.launcher.localmusic.RESTORE", { it.putExtra("auto_play", isPlayingFlag) })
        }

        /**
         * Returns the saved position, clamped to 0 or more, when the saved key equals `trackKey`.
         * It also does so when both keys resolve to the same library track, or when either
         * resolved track matches the other key. In every other case, including memory being off or
         * no snapshot, it returns 0.
         */
        @JvmStatic
        fun getSavedPosition(context: Context, trackKey: String): Long {
            if (!isRememberPositionEnabled(context)) return 0L
            val resume = LikedTracksStore.loadResumeSnapshot(context) ?: return 0L
            val savedKey = resume.trackKey.trim()
            if (savedKey.isEmpty()) return 0L
            val savedPos = resume.positionMs.coerceAtLeast(0L)
            if (savedKey == trackKey) return savedPos
            val tracks = LocalMusicState.library.tracks
            val savedResolved = LocalMusicState.resolveTrack(savedKey, tracks)
            val candidateResolved = LocalMusicState.resolveTrack(trackKey, tracks)
            if (savedResolved != null && candidateResolved != null && savedResolved.key == candidateResolved.key) {
                return savedPos
            }
            if (candidateResolved != null && LocalMusicState.matchesKey(candidateResolved, savedKey)) {
                return savedPos
            }
            if (savedResolved != null && LocalMusicState.matchesKey(savedResolved, trackKey)) {
                return savedPos
            }
            return 0L
        }

        /**
         * Returns null when position memory is off, without reading the store.
         */
        @JvmStatic
        fun getSavedPlaybackState(context: Context): ResumeSnapshot? {
            if (!isRememberPositionEnabled(context)) return null
            return LikedTracksStore.loadResumeSnapshot(context)
        }

        /**
         * Builds a resume snapshot and hands it to `runIo`, so this returns before anything is
         * written. Queues of up to 200 tracks keep every key. Longer queues keep 200 keys starting
         * 100 before the current index. For example, with 500 tracks and index 450, the end is
         * min(350 + 200, 500) = 500 and the start is 300.
         */
        @JvmStatic
        fun saveQueueState(context: Context, track: Track, position: Long, queue: List<Track>, duration: Long, queueIndex: Int, isPlaying: Boolean) {
            if (!isRememberPositionEnabled(context)) return
            // The passed duration is used when positive, then the track's own duration, then 0.
            val resolvedDuration = if (duration > 0) duration else track.durationMs.takeIf { it > 0 } ?: 0L
            val queueTotal: Int
            val librarySize: Int
            val queueKeys: ArrayList<String>?
            if (queue.isNotEmpty()) {
                queueTotal = queue.size
                librarySize = LocalMusicState.library.tracks.size
                if (queue.size <= QUEUE_RESTORE_MAX_KEYS) {
                    queueKeys = ArrayList<String>(queue.size).also { list ->
                        queue.forEach { it -> list.add(it.key) }
                    }
                } else {
                    // An out-of-range `queueIndex` is replaced by the first queue position whose
                    // key matches the current track.
                    val effectiveIndex = if (queueIndex in queue.indices) queueIndex
                        else queue.indexOfFirst { it.key == track.key }
                    if (effectiveIndex < 0) {
                        // If the current track is not in the queue, only its own key is kept, and
                        // a blank key leaves the list empty.
                        queueKeys = listOf(track.key).filterTo(ArrayList()) { !it.isBlank() }
                    } else {
                        // Keep a window of keys around the current position
                        val queueIndexEnd = ((effectiveIndex - 100).coerceAtLeast(0) + QUEUE_RESTORE_MAX_KEYS).coerceAtMost(queue.size)
                        // The start is taken back from the end, so a window near the tail still
                        // holds 200 keys. Index 10 in a 500-track queue gives keys 0 to 199.
                        val queueIndexStart = (queueIndexEnd - QUEUE_RESTORE_MAX_KEYS).coerceAtLeast(0)
                        queueKeys = queue.subList(queueIndexStart, queueIndexEnd).mapTo(ArrayList()) { item -> item.key }
                    }
                }
            } else {
                queueTotal = 0
                librarySize = 0
                queueKeys = null
            }
            val ctx = context.applicationContext
            val uri = track.uri.toString()
            val task = SaveResumeTask(
                ctx,
                queueTotal.coerceAtLeast(0),
                librarySize.coerceAtLeast(0),
                isPlaying,
                queueKeys?.toList(),
                track.key, position.coerceAtLeast(0L), track.title,
                track.artist, track.album,
                resolvedDuration.coerceAtLeast(0L), uri,
                track.path, track.id, track.albumId
            )
            LikedTracksStore.runIo("", task)
        }

        /**
         * Builds an intent for the playback service with `action`. When a service instance is
         * registered, the intent is handled on its handler and no start call is made. Otherwise it
         * tries a foreground start and then a plain start, and any exception from either is
         * caught.
         */
        @JvmStatic
        fun startWithService(context: Context, action: String, configure: ((Intent) -> Unit)?) {
            val appCtx = context.applicationContext
            val intent = Intent(appCtx, LocalMusicPlaybackService::class.java).setAction(action)
            configure?.invoke(intent)
            val service = LocalMusicPlaybackService.instance
            if (service != null) {
                service.handler.post { service.handleIntent(intent) }
                return
            }
            if (runCatching { ContextCompat.startForegroundService(appCtx, intent) }.isSuccess) return
            if (runCatching { appCtx.startService(intent) }.isSuccess) return
            // The service could not be started: drop what it would have picked up
            if (action == "com.fenvevia.qiangu.launcher.localmusic.PLAY_QUEUE") {
                // This clears the queue that `playQueue` stored before starting the service.
                LocalMusicPlaybackService.pendingQueue.set(null)
            }
            if (action == "com.fenvevia.qiangu.launcher.localmusic.RESTORE") {
                synchronized(LocalMusicPlaybackService.restoreLock) {
                    LocalMusicPlaybackService.pendingAutoPlay = null
                }
            }
        }

        /**
         * Normalizes each path and drops empty results. Duplicates are removed case-insensitively,
         * keeping the first spelling. The list is stored as one '|'-joined string, which
         * `getFolderRoots` splits back apart.
         */
        @JvmStatic
        fun saveFolderRoots(context: Context, roots: ArrayList<String>) {
            val normalized = roots.map { LocalMusicState.normalizePath(it) }.filter { it.isNotEmpty() }
            val seen = HashSet<String>()
            val unique = normalized.filter { seen.add(it.lowercase(Locale.ROOT)) }
            context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).edit()
                .putString("folder_roots", unique.joinToString("|")).apply()
        }

        /**
         * For example, a setting of 15 seconds gives 15,000 ms, and 0 gives 0.
         */
        @JvmStatic
        fun getSkipShortThresholdMs(context: Context): Long {
            return getSkipShortSeconds(context) * 1000L
        }

        /**
         * Reads the skip-short threshold in seconds.
         */
        @JvmStatic
        fun getSkipShortSeconds(context: Context): Int {
            val preferences = context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
            if (!preferences.contains("skip_short_sec")) {
                // Migrate the old on/off setting to a number of seconds
                val seconds = if (preferences.getBoolean("skip_short", true)) 30 else 0
                // Writing the migrated value means the old flag is read only once. An old flag
                // that was on, or never set, becomes 30.
                preferences.edit().putInt("skip_short_sec", seconds).apply()
                return seconds
            }
            val stored = preferences.getInt("skip_short_sec", 30)
            // A stored value outside `SKIP_SHORT_OPTIONS_SEC` falls back to 30 without being
            // rewritten.
            return if (SKIP_SHORT_OPTIONS_SEC.contains(stored)) stored else 30
        }

        /**
         * Flips the liked state and returns the new one, false for a blank key, or null when the
         * store cannot answer yet (it then starts migration). The change is recorded at once as an
         * override with a new version number, so `getLikedTrackKeys` shows it before
         * `SetLikedTask` writes it.
         */
        @JvmStatic
        fun toggleLiked(context: Context, track: Track): Boolean? {
            val key = track.key.trim()
            if (key.isEmpty()) return false
            val appCtx = context.applicationContext
            val current = LikedTracksStore.isLiked(appCtx, track)
            if (current == null) {
                LikedTracksStore.ensureMigrated(appCtx)
                return null
            }
            val liked = !current
            val version = LikedTracksStore.likeVersion.incrementAndGet()
            val overrides = LikedTracksStore.likeOverrides
            // Overrides filed under other keys that match the same track are dropped, so only this
            // key's newest state is applied.
            val stale = overrides.keys.filter { it != key && LocalMusicState.matchesKey(track, it) }
            for (staleKey in stale) {
                overrides.remove(staleKey)
            }
            overrides[key] = LikeOverride(version, liked)
            LikedTracksStore.runIo("", SetLikedTask(appCtx, liked, key, track, version))
            return liked
        }

        @JvmStatic
        fun albumKey(artist: String, album: String): String {
            return artist + "\u0001" + album
        }

        /**
         * The setting defaults to false.
         */
        @JvmStatic
        fun isAutoPlayOnDesktop(context: Context): Boolean {
            return context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                .getBoolean("auto_play_on_desktop", false)
        }

        /**
         * Cancels the pending restore retry and resets the retry state that `restorePlayback`
         * stores on the service.
         */
        @JvmStatic
        fun clearRestoreState() {
            LocalMusicPlaybackService.mainHandler.removeCallbacks(LocalMusicPlaybackService.taskLimiter)
            LocalMusicPlaybackService.appContext = null
            LocalMusicPlaybackService.restoreAttempts = 0
            LocalMusicPlaybackService.restoreInProgress = false
        }

        /**
         * The player's position is used only when the player is ready and the service has a
         * current index of 0 or more. Otherwise the position comes from `PlaybackController`
         * state.
         */
        @JvmStatic
        fun getCurrentPosition(): Long {
            val position = LocalMusicPlaybackService.instance?.exoPlayer?.positionOrNull()
            if (position != null) {
                val svc = LocalMusicPlaybackService.instance
                if (svc != null) {
                    val player = svc.exoPlayer
                    if (player != null && player.isReady() && svc.currentIndex >= 0) {
                        return position
                    }
                }
            }
            return PlaybackController.state.positionMs
        }

        /**
         * Looks up the track at the service's current index first, then the controller's current
         * track, then searches the library by the controller's stored key. It returns null if all
         * three fail.
         */
        @JvmStatic
        fun getCurrentTrack(): Track? {
            val svc = LocalMusicPlaybackService.instance
            if (svc != null) {
                val serviceTrack = PlaybackQueue.trackAt(svc.currentIndex)
                if (serviceTrack != null) return serviceTrack
            }
            val st = PlaybackController.state
            val canonical = st.currentTrack()
            if (canonical != null) return canonical
            val key = st.trackKey.takeIf { it.isNotBlank() }
            return key?.let { LocalMusicState.findTrack(it) }
        }

        /**
         * Entries are trimmed and lower-cased but not passed through `normalizePath`, unlike
         * folder roots.
         */
        @JvmStatic
        fun getDismissedFolders(context: Context): Set<String> {
            val string = context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                .getString("folder_dismissed", "")
            return (string ?: "").split(*charArrayOf('|'))
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
                .toSet()
        }

        /**
         * Entries are normalized and duplicates dropped case-insensitively, keeping the first
         * spelling and the stored order.
         */
        @JvmStatic
        fun getFolderRoots(context: Context): ArrayList<String> {
            val string = context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                .getString("folder_roots", "")
            val roots = (string ?: "").split(*charArrayOf('|'))
                .map { LocalMusicState.normalizePath(it) }
                .filter { it.isNotEmpty() }
            val seen = HashSet<String>()
            return roots.filterTo(ArrayList()) { seen.add(it.lowercase(Locale.ROOT)) }
        }

        /**
         * Returns null when no activity is held, or when the held one is finishing or destroyed.
         */
        @JvmStatic
        fun getActiveActivity(): LocalMusicActivity? {
            return LocalMusicActivity.activityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        }

        /**
         * Uses the same readiness test as `getCurrentPosition`.
         */
        @JvmStatic
        fun isPlaybackActive(): Boolean {
            val svc = LocalMusicPlaybackService.instance ?: return false
            val player = svc.exoPlayer
            return player != null && player.isReady() && svc.currentIndex >= 0
        }

        /**
         * Entries are trimmed but keep their case; `isTrackHidden` checks track keys and
         * lower-cased normalized paths against them.
         */
        @JvmStatic
        fun getHiddenTracks(context: Context): Set<String> {
            val string = context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                .getString("track_hidden", "")
            return (string ?: "").split(*charArrayOf('|'))
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toSet()
        }

        /**
         * Clears `AppLabelFormatter.sessionToken` only when its package matches this app. With no
         * service registered, this happens right away under the lock. Otherwise it is posted to
         * the service's handler, so it runs after the work already queued there.
         */
        @JvmStatic
        fun clearPendingSession(appContext: Context) {
            val packageName = appContext.applicationContext.packageName
            val service = LocalMusicPlaybackService.instance
            if (service == null) {
                val owner = packageName?.trim()?.takeIf { it.isNotEmpty() }
                if (owner != null) {
                    synchronized(AppLabelFormatter.lock) {
                        if (AppLabelFormatter.packageName == owner) {
                            AppLabelFormatter.sessionToken = null
                        }
                    }
                }
                return
            }
            service.handler.post {
                synchronized(AppLabelFormatter.lock) {
                    if (AppLabelFormatter.packageName == packageName) AppLabelFormatter.sessionToken = null
                }
            }
        }

        /**
         * A track is hidden when its key matches an entry exactly, or when its normalized,
         * lower-cased path does.
         */
        @JvmStatic
        fun isTrackHidden(context: Context, track: Track): Boolean {
            val hidden = getHiddenTracks(context)
            if (hidden.isEmpty()) return false
            if (hidden.contains(track.key)) return true
            val path = track.path?.let { LocalMusicState.normalizePath(it) }?.lowercase(Locale.ROOT).orEmpty()
            return path.isNotEmpty() && hidden.contains(path)
        }

        /**
         * A missing, null or unknown name falls back to TITLE, because `valueOf` throws for
         * unknown names and `runCatching` catches it.
         */
        @JvmStatic
        fun getLibrarySort(context: Context): LibrarySort {
            val string = context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                .getString("library_sort", "TITLE")
            val name = string ?: "TITLE"
            return runCatching { LibrarySort.valueOf(name) }.getOrDefault(LibrarySort.TITLE)
        }

        /**
         * Loads the liked list through the same cache and migration gate as the recent list, then
         * overlays pending like overrides. A like adds the key at the end. An unlike removes every
         * stored key matching the library track, or just the exact key when the track is not in
         * the library. The merged list is returned but not cached.
         */
        @JvmStatic
        fun getLikedTrackKeys(context: Context): List<String> {
            var liked = LikedTracksStore.likedCache
            if (liked == null) {
                if (LikedTracksStore.migrated.get() && !LikedTracksStore.isMigrationRunning()) {
                    liked = kotlin.runCatching { LikedTracksStore.loadLiked(MusicLibraryStore.getDatabase(context)) }
                        .getOrDefault(emptyList())
                    LikedTracksStore.likedCache = liked
                } else {
                    LikedTracksStore.ensureMigrated(context)
                    liked = emptyList()
                }
            }
            val overrides = LikedTracksStore.likeOverrides
            if (!overrides.isEmpty()) {
                // Apply like/unlike changes that have not been written yet
                val merged = LinkedHashSet<String>(liked.size + overrides.size)
                // The LinkedHashSet keeps the stored order and ignores a like for a key that is
                // already present.
                merged.addAll(liked)
                for (entry in overrides.entries) {
                    val key = entry.key
                    if (entry.value.liked) {
                        merged.add(key)
                        continue
                    }
                    val resolved = LocalMusicState.findTrack(key)
                    if (resolved != null) {
                        merged.removeAll { LocalMusicState.matchesKey(resolved, it) }
                        continue
                    }
                    merged.removeAll { it == key }
                }
                liked = merged.toList()
            }
            return liked
        }

        /**
         * Tries the track's content URI first, swallowing any failure, then a regular file at the
         * trimmed path. It returns null when neither works, and the caller must close the returned
         * stream.
         */
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun openTrackStream(context: Context, track: Track): InputStream? {
            val stream = runCatching { context.contentResolver.openInputStream(track.uri) }.getOrNull()
            if (stream != null) return stream
            val path = track.path?.trim().orEmpty()
            if (path.isNotEmpty()) {
                val file = File(path)
                if (file.isFile) return FileInputStream(file)
            }
            return null
        }

        @JvmStatic
        fun splitKey(key: String): Pair<String, String>? {
            val index = key.indexOf('\u0001')
            if (index < 0) return null
            return Pair(key.substring(0, index), key.substring(index + 1))
        }

        /**
         * A missing, null or unknown name falls back to LOOP_ALL.
         */
        @JvmStatic
        fun getPlayMode(context: Context): PlayMode {
            val string = context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                .getString("play_mode", "LOOP_ALL")
            val name = string ?: "LOOP_ALL"
            return runCatching { PlayMode.valueOf(name) }.getOrDefault(PlayMode.LOOP_ALL)
        }

        /**
         * Stores a pending queue for the service and then wakes it. The start index is clamped, so
         * index 9 with 5 tracks becomes 4. An empty browse chain forces kind NONE, and kind NONE
         * stores no chain. Setting `pendingQueue` before posting or starting makes sure the
         * service finds it whichever way it is woken.
         */
        @JvmStatic
        fun playQueue(context: Context, tracks: List<Track>, startIndex: Int, browseChain: List<String>, browseChainPosition: Int, browseChainKind: BrowseChainKind) {
            if (tracks.isEmpty()) return
            val appCtx = context.applicationContext
            val kind = if (browseChain.isEmpty()) BrowseChainKind.NONE else browseChainKind
            val pending = PendingQueue(
                tracks,
                startIndex.coerceIn(0, tracks.lastIndex),
                kind,
                if (kind == BrowseChainKind.NONE) emptyList() else browseChain,
                browseChainPosition
            )
            LocalMusicPlaybackService.pendingQueue.set(pending)
            val service = LocalMusicPlaybackService.instance
            if (service != null) {
                service.handler.post { service.applyPendingQueue() }
                return
            }
            startWithService(context, "com.fenvevia.qiangu.launcher.localmusic.PLAY_QUEUE", null)
        }

        @JvmStatic
        fun readEmbeddedLyrics(context: Context, track: Track): String? {
            // The extension is whatever follows the last '.', lower-cased; a null path or one
            // without a dot gives an empty string.
            var format = track.path?.substringAfterLast('.', "")?.lowercase(Locale.ROOT).orEmpty()
            if (format.isBlank()) {
                // No file extension: guess the container from the MIME type
                val mime = track.mimeType?.lowercase(Locale.ROOT).orEmpty()
                // An unmatched MIME type leaves the format empty, and the ID3 reader below is
                // used.
                var detected = ""
                if (mime.contains("flac")) {
                    detected = "flac"
                } else if (mime.contains("mp4") || mime.contains("m4a") || mime.contains("aac")) {
                    detected = "m4a"
                } else if (mime.contains("mpeg") || mime.contains("mp3")) {
                    detected = "mp3"
                }
                format = detected
            }
            val lyrics = runCatching {
                // Any extension other than aac, m4a, mp4 or flac goes to the ID3 reader.
                // Exceptions from opening or parsing become null, and the stream is closed by
                // `use`.
                openTrackStream(context, track)?.use { stream ->
                    when (format) {
                        "aac", "m4a", "mp4" -> readMp4Lyrics(stream)
                        "flac" -> readFlacLyrics(stream)
                        else -> readId3Lyrics(stream)
                    }
                }
            }.getOrNull()
            val trimmed = lyrics?.trim()
            // The reader's text is trimmed and checked again before being returned.
            return if (trimmed != null && trimmed.isNotEmpty() && isValidLyrics(trimmed)) trimmed else null
        }

        /**
         * Removes `track` from the live service's queue on the service's handler and reports
         * whether that was handled. With no service, `enqueueTrack` is used and true is returned.
         * Off the main thread, it posts the work and waits up to 5 s. If the service instance
         * changed meanwhile, it retries against the new one, up to attempt 2.
         */
        @JvmStatic
        fun playTrack(context: Context, track: Track, attempt: Int): Boolean {
            if (attempt > 2) {
                if (LocalMusicPlaybackService.instance == null) {
                    enqueueTrack(context, track)
                    return true
                }
                return false
            }

            val svc = LocalMusicPlaybackService.instance
            if (svc == null) {
                enqueueTrack(context, track)
                return true
            }

            // On the main thread the removal runs inline instead of blocking on the latch; a
            // service replaced since it was read gives false.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (LocalMusicPlaybackService.instance !== svc) return false
                LocalMusicPlaybackService.removeTrackFromQueue(svc, track)
                return true
            }

            val latch = CountDownLatch(1)
            val result = AtomicBoolean(false)
            val posted = svc.handler.post {
                if (LocalMusicPlaybackService.instance === svc) {
                    LocalMusicPlaybackService.removeTrackFromQueue(svc, track)
                    result.set(true)
                }
                latch.countDown()
            }

            // `post` returns false when the handler's looper is quitting. If that same service is
            // still registered, nothing is done; otherwise the fallback path handles the track.
            if (!posted) {
                val current = LocalMusicPlaybackService.instance
                if (current != null && current === svc) return false
                enqueueTrack(context, track)
                return true
            }

            return try {
                // After a timeout, a different live service gets a retry, no service gets the
                // fallback, and the same service still busy gives false.
                if (!latch.await(5L, TimeUnit.SECONDS)) {
                    val current = LocalMusicPlaybackService.instance
                    if (current != null && current !== svc) {
                        return playTrack(context, track, attempt + 1)
                    }
                    if (current == null) {
                        enqueueTrack(context, track)
                        return true
                    }
                    return false
                }
                // Without a result, the posted block found the service replaced, so the same
                // instance checks as after a timeout apply.
                if (result.get()) return true

                val current = LocalMusicPlaybackService.instance
                if (current != null && current !== svc) {
                    return playTrack(context, track, attempt + 1)
                }
                if (current == null) {
                    enqueueTrack(context, track)
                    return true
                }
                false
            } catch (e: InterruptedException) {
                // The interrupt flag is set again so callers further up can still see it.
                Thread.currentThread().interrupt()
                false
            }
        }

        /**
         * Removes every queued track matching `track.key` from `PlaybackQueue.tracks`, assigning a
         * new list only if something was removed. It also removes the track from
         * `LikedTracksStore`. The visible list is refreshed on the main thread, and only if an
         * active activity exists.
         */
        @JvmStatic
        fun enqueueTrack(context: Context, track: Track) {
            val appCtx = context.applicationContext
            val queued = PlaybackQueue.tracks
            if (queued.isNotEmpty()) {
                val filtered = ArrayList<Track>()
                for (t in queued) {
                    if (!LocalMusicState.matchesKey(t, track.key)) filtered.add(t)
                }
                if (filtered.size != queued.size) PlaybackQueue.tracks = filtered
            }
            LikedTracksStore.removeTrack(appCtx, track)
            Handler(Looper.getMainLooper()).post { getActiveActivity()?.refreshList() }
        }


        // ── the same calls under the names other parts use ─────────────

        @JvmStatic
        fun startPlaybackService(context: Context, action: String, configure: ((Intent) -> Unit)? = null) = startWithService(context, action, configure)

        /**
         * Each of these methods forwards unchanged, with `configure` defaulting to null where the
         * target has no default.
         */
        @JvmStatic
        fun sendAction(context: Context, action: String, configure: ((Intent) -> Unit)? = null) = startWithService(context, action, configure)

        @JvmStatic
        fun serviceCommand(context: Context, action: String, configure: ((Intent) -> Unit)? = null) = startWithService(context, action, configure)

        @JvmStatic
        fun playingTrack(): Track? = getCurrentTrack()

        @JvmStatic
        fun displayInfo(rawTitle: String?, rawArtist: String?): TitleArtist = parseTitleArtist(rawTitle, rawArtist)

        @JvmStatic
        fun savedPosition(context: Context, trackKey: String): Long = getSavedPosition(context, trackKey)

        @JvmStatic
        fun saveResume(context: Context, track: Track, position: Long, queue: List<Track>, duration: Long, queueIndex: Int, isPlaying: Boolean) =
            saveQueueState(context, track, position, queue, duration, queueIndex, isPlaying)

        @JvmStatic
        fun recordPlayed(context: Context, trackKey: String) = addRecentTrack(context, trackKey)

        @JvmStatic
        fun parseAlbumKey(key: String): Pair<String, String>? = splitKey(key)

        @JvmStatic
        fun folderPaths(context: Context): ArrayList<String> = getFolderRoots(context)

        /**
         * The list is copied because `saveFolderRoots` takes an ArrayList.
         */
        @JvmStatic
        fun saveFolderPaths(context: Context, roots: List<String>) = saveFolderRoots(context, ArrayList(roots))

        @JvmStatic
        fun dismissedFolders(context: Context): Set<String> = getDismissedFolders(context)

        @JvmStatic
        fun currentPosition(): Long = getCurrentPosition()

        /**
         * Returns null while the liked state is unknown, as `toggleLiked` does.
         */
        @JvmStatic
        fun toggleFavorite(context: Context, track: Track): Boolean? = toggleLiked(context, track)

        /** Folders the user hid from the Folders tab (lower-cased normalised paths). */
        @JvmStatic
        fun getHiddenFolders(context: Context): Set<String> = getDismissedFolders(context)

        /** True when the service holds a queue with a current track. */
        @JvmStatic
        fun hasActiveQueue(): Boolean {
            // This checks `QueueHolder.queue`, not `PlaybackQueue.tracks`, together with the
            // service's current index.
            val svc = LocalMusicPlaybackService.instance ?: return false
            return QueueHolder.queue.isNotEmpty() && svc.currentIndex >= 0
        }

        /** Forgets the restore request and the queue handed to a service that is going away. */
        @JvmStatic
        fun clearState() {
            // Both the restore retry and the queue waiting for a service start are dropped, so a
            // later start picks up neither.
            clearRestoreState()
            LocalMusicPlaybackService.pendingQueue.set(null)
        }

        /** Clears the cover cache and the lyric cache; returns the number of lyric files removed. */
        @JvmStatic
        fun clearPackageCache(context: Context): Int {
            // Cover artwork is cleared first; only the lyric cache reports a count.
            ArtworkLoader.clearAll()
            return LyricsCache.clearCache(context.applicationContext)
        }
}
