/*
 * Fetches, caches and serves downscaled cover bitmaps for a track identified by title and artist.
 * getCover is the blocking entry point: it derives a lowercase key through parseKey, tries the
 * JPEG on disk, then an in-memory miss table with expiry, and only then queries a remote cover
 * endpoint for up to two candidate title/artist pairs, writing the first decodable image back to
 * disk. A shared generation counter, bumped by clearCache, lets a fetch that is still running
 * notice a clear and skip recording its result. Callbacks parked in pendingCallbacks are answered
 * with null on clear, on the main thread.
 */
package app.music

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.launcher.task.NamedThreadFactory
import app.lyrics.LyricsMeta
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * 封面缓存管理器
 */
object CoverArtCache {
    /**
     * First segment of every cache key, so changing it changes every hashed file name and earlier
     * files are no longer found.
     */
    private const val CACHE_VERSION = "v5"
    private const val MAX_CANDIDATES = 2
    /**
     * Byte cap on one response body (2 MiB); reading stops there and the bytes read so far still
     * go to the decoder.
     */
    private const val MAX_COVER_SIZE = 2 * 1024 * 1024
    /**
     * Longest edge kept by scaleBitmap; sampled decodes aim at twice this (1024) first.
     */
    private const val MAX_COVER_EDGE = 512
    /**
     * Edge written into artwork URLs rewritten by upgradeArtworkUrl.
     */
    private const val COVER_REQUEST_EDGE = 600
    /**
     * How long a failed lookup suppresses a new fetch for the same key.
     */
    private const val MISS_RETRY_DELAY_MS = 45_000L
    private const val CONNECT_TIMEOUT_MS = 6000
    private const val READ_TIMEOUT_MS = 10000

    /**
     * clearCache drains this map while holding its monitor and answers every drained callback with
     * null.
     */
    val pendingCallbacks = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()
    /**
     * Incremented by clearCache; getCover compares a snapshot against it to see whether a clear
     * happened mid-fetch.
     */
    @Volatile var generation = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * getCover does network I/O synchronously; with two threads, at most two tasks run on this
     * pool at once.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(
        2,
        NamedThreadFactory(12),
    )

    /**
     * Blocking lookup: disk hit, else live miss entry, else network. Returns null for an unusable
     * title, missing storage or no cover.
     */
    fun getCover(
        context: Context,
        title: String?,
        artist: String?,
    ): Bitmap? {
        val applicationContext = context.applicationContext
        val key = cacheKey(title, artist)
        if (!hasTitle(title, artist)) return null
        loadFromDisk(applicationContext, title, artist)?.let { return it }
        // Without a cache directory no network fetch is attempted at all.
        val dir = cacheDir(applicationContext) ?: return null
        if (isMissCached(key)) return null

        // Snapshot taken before the network call so a clearCache during it can be detected
        // afterwards.
        val requestGeneration = generation
        val fetched = runCatching { fetchCover(title, artist) }.getOrNull()
        // A clear happened during the fetch: the caller still gets the bitmap, but neither the
        // miss table nor the disk is touched.
        if (requestGeneration != generation) return fetched
        if (fetched != null) {
            missExpiry.remove(key)
            if (requestGeneration == generation) {
                runCatching { writeCache(dir, key, fetched) }
                // clearCache may run while this disk write is in flight.  Keep the
                // in-memory cover visible for the current reader, but never leave a
                // pre-clear disk artifact behind for the next request to find.
                if (requestGeneration != generation) {
                    File(dir, cacheFileName(key, hit = true)).delete()
                }
            }
            return fetched
        }
        if (requestGeneration == generation) {
            // Example: a miss at 1,000,000 ms makes isMissCached true for this key until 1,045,000
            // ms.
            missExpiry[key] = System.currentTimeMillis() + MISS_RETRY_DELAY_MS
        }
        return null
    }

    /**
     * Returns how many files were deleted from the cache directory.
     */
    fun clearCache(context: Context): Int {
        // Bumped first so fetches already running see the mismatch before the tables are emptied.
        generation++
        missExpiry.clear()
        // Callbacks are collected under the lock and invoked after it is released, so callback
        // code never runs while the monitor is held.
        val pendingToReject = ArrayList<(Bitmap?) -> Unit>()
        synchronized(pendingCallbacks) {
            pendingCallbacks.values.forEach { pendingToReject.addAll(it) }
            pendingCallbacks.clear()
        }
        pendingToReject.forEach { callback ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.invoke(null)
            } else {
                mainHandler.post { callback.invoke(null) }
            }
        }
        val dir = cacheDir(context) ?: return 0
        if (!dir.isDirectory) return 0
        // Counts only plain files that were actually deleted; subdirectories are skipped and a
        // null listing yields 0.
        return dir.listFiles()?.count {
            it.isFile && it.delete()
        } ?: 0
    }

    /**
     * True only when parseKey leaves a non-empty title after noise stripping and placeholder
     * removal.
     */
    fun hasTitle(title: String?, artist: String?): Boolean {
        return parseKey(title, artist).title.isNotEmpty()
    }

    /**
     * True when the title is usable, no JPEG is on disk and no unexpired miss entry exists for the
     * key.
     */
    fun shouldFetch(
        context: Context,
        title: String?,
        artist: String?,
    ): Boolean {
        if (!hasTitle(title, artist)) return false
        if (isCached(context, title, artist)) return false
        val key = cacheKey(title, artist)
        return !isMissCached(key)
    }

    fun isCached(context: Context, title: String?, artist: String?): Boolean {
        if (!hasTitle(title, artist)) return false
        val key = cacheKey(title, artist)
        val dir = cacheDir(context) ?: return false
        val file = File(dir, cacheFileName(key, hit = true))
        // A zero-length file counts as not cached, matching what loadFromDisk accepts.
        return file.isFile && file.length() > 0L
    }

    /**
     * Decodes the cached JPEG with power-of-two sampling, then scaleBitmap; any decode error
     * yields null.
     */
    fun loadFromDisk(
        context: Context,
        title: String?,
        artist: String?,
    ): Bitmap? {
        if (!hasTitle(title, artist)) return null
        val key = cacheKey(title, artist)
        val dir = cacheDir(context) ?: return null
        val file = File(dir, cacheFileName(key, hit = true))
        if (!file.isFile || file.length() == 0L) return null
        return runCatching {
            // Bounds-only decode reads the dimensions without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val width = bounds.outWidth
            val height = bounds.outHeight
            if (width <= 0 || height <= 0) return null
            val maxEdge = MAX_COVER_EDGE * 2
            var sample = 1
            // Example: 3000x2000 needs sample 4 (1500 is still above 1024), decoding to about
            // 750x500, which scaleBitmap then turns into 512x341.
            while (width / sample > maxEdge || height / sample > maxEdge) sample *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                // RGB_565 uses two bytes per pixel and has no alpha channel.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            BitmapFactory.decodeFile(file.absolutePath, options)?.let { scaleBitmap(it) }
        }.getOrNull()
    }

    /**
     * Builds up to MAX_CANDIDATES distinct query keys and returns the first remote image that
     * decodes, or null.
     */
    private fun fetchCover(title: String?, artist: String?): Bitmap? {
        val parsed = parseKey(title, artist)
        val candidates = LinkedHashMap<String, TrackKey>()

        // Rejects candidates with neither title nor album, candidates lacking an artist when the
        // parsed key has one, and titles equal to the parsed artist.
        fun addCandidate(rawTitle: String?, rawArtist: String?, rawAlbum: String?) {
            if (candidates.size >= MAX_CANDIDATES) return
            val t = normalizeText(rawTitle)
            val a = normalizeText(rawArtist)
            val al = normalizeText(rawAlbum)
            if (t.isEmpty() && al.isEmpty()) return
            if (parsed.artist.isNotEmpty() && a.isEmpty()) return
            if (parsed.artist.isNotEmpty() && t.equals(parsed.artist, ignoreCase = true)) return
            // Case-insensitive signature, so candidates differing only in letter case collapse
            // into one.
            val sig = "$t|$a|$al".lowercase()
            if (!candidates.containsKey(sig)) {
                candidates[sig] = TrackKey(t, a, al)
            }
        }

        val encodedArtist = if (parsed.artist.isNotEmpty()) true else false
        addCandidate(parsed.title, parsed.artist, parsed.album)
        // Entries from this lookup are added after the parsed key and reuse the parsed album.
        val mediaMeta = LyricsMeta.lookup(
            "media",
            title.orEmpty().trim(),
            artist.orEmpty().trim(),
        )
        mediaMeta.forEach { entry ->
            addCandidate(entry.title, entry.artist, parsed.album)
        }
        // Without a parsed artist, also try the raw trimmed title and artist.
        if (!encodedArtist) {
            addCandidate(title.orEmpty().trim(), artist.orEmpty().trim(), "")
        }

        var sawMiss = false
        var hadQueryCandidate = false
        // Candidates are visited in insertion order, so the parsed key is queried first.
        for (candidate in candidates.values) {
            if (candidate.title.isEmpty()) continue
            val candidateArtist = candidate.artist
            if (encodedArtist && candidateArtist.isEmpty()) continue
            // Skip a candidate whose title is the requested artist under another artist.
            if (encodedArtist &&
                !candidateArtist.equals(parsed.artist, ignoreCase = true) &&
                candidate.title.equals(parsed.artist, ignoreCase = true)
            ) continue

            // Title is always sent; artist only when non-empty.
            val url = StringBuilder("https://api.lrc.cx/cover?title=")
            url.append(encodeQuery(candidate.title))
            if (candidateArtist.isNotEmpty()) {
                url.append("&artist=")
                url.append(encodeQuery(candidateArtist))
            }

            val fetched = fetchCandidate(url.toString())
            // A thrown failure is treated the same as an error status.
            val queryResult = when {
                fetched.isSuccess -> fetched.getOrThrow()
                else -> CoverFetchError
            }
            when (queryResult) {
                is CoverData -> {
                    val decoded = queryResult.bytes.let { bytes ->
                        runCatching {
                            val bounds = BitmapFactory.Options().apply {
                                inJustDecodeBounds = true
                            }
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                            val w = bounds.outWidth
                            val h = bounds.outHeight
                            // Bytes that do not decode as an image give null, and the loop moves
                            // on to the next candidate.
                            if (w <= 0 || h <= 0) return@runCatching null
                            var sample = 1
                            val maxEdge = MAX_COVER_EDGE * 2
                            while (w / sample > maxEdge || h / sample > maxEdge) sample *= 2
                            val opts = BitmapFactory.Options().apply {
                                inSampleSize = sample
                                inPreferredConfig = Bitmap.Config.RGB_565
                            }
                            val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                                ?: return@runCatching null
                            scaleBitmap(raw)
                        }.getOrNull()
                    }
                    // The first decodable image wins; remaining candidates are not queried.
                    if (decoded != null) return decoded
                    hadQueryCandidate = true
                }
                CoverNotFound -> hadQueryCandidate = true
                CoverFetchError -> { sawMiss = true; hadQueryCandidate = true }
                else -> hadQueryCandidate = true
            }
        }
        // Reaching here means no candidate produced a decodable image, and getCover then records a
        // miss.
        return if (hadQueryCandidate && sawMiss) null
            else if (hadQueryCandidate) null
            else null
    }

    /**
     * Follows up to six requests manually, returning CoverNotFound for 404 or an empty body,
     * CoverFetchError for other statuses, a missing Location or exhausted hops, and failure for
     * exceptions.
     */
    private fun fetchCandidate(initialUrl: String): Result<CoverFetchResult> {
        var url = initialUrl
        repeat(6) {
            val connection = try {
                // Automatic redirects are off so each Location can pass through upgradeArtworkUrl
                // first.
                openConnection(url, followRedirects = false)
            } catch (t: Throwable) {
                return Result.failure(t)
            }
            try {
                val code = connection.responseCode
                when {
                    code in 200..299 -> {
                        val bytes = connection.inputStream.use { input ->
                            val buf = ByteArray(32 * 1024)
                            val out = ByteArrayOutputStream(64 * 1024)
                            var total = 0
                            while (total < MAX_COVER_SIZE) {
                                // The min keeps total from passing the cap; at 2,080,000 bytes
                                // read, at most 17,152 more are requested.
                                val n = input.read(buf, 0, minOf(buf.size, MAX_COVER_SIZE - total))
                                if (n <= 0) break
                                out.write(buf, 0, n)
                                total += n
                            }
                            out.toByteArray()
                        }
                        connection.disconnect()
                        return if (bytes.isEmpty()) Result.success(CoverNotFound)
                        else Result.success(CoverData(bytes))
                    }
                    code == 404 -> {
                        connection.disconnect()
                        return Result.success(CoverNotFound)
                    }
                    code == 307 || code == 301 || code == 302 || code == 303 || code == 308 -> {
                        val location = connection.getHeaderField("Location")?.trim()
                            ?: ""
                        if (location.isEmpty()) {
                            connection.disconnect()
                            return Result.success(CoverFetchError)
                        }
                        // The Location is resolved against the current URL, so relative redirects
                        // work too.
                        url = upgradeArtworkUrl(URL(URL(url), location).toExternalForm())
                        connection.disconnect()
                    }
                    else -> {
                        connection.disconnect()
                        return Result.success(CoverFetchError)
                    }
                }
            } catch (t: Throwable) {
                // Wrapped so an error while disconnecting cannot replace the original exception.
                runCatching { connection.disconnect() }
                return Result.failure(t)
            }
        }
        // Reached when all six responses were redirects.
        return Result.success(CoverFetchError)
    }

    /**
     * Matches a hyphen, en dash, em dash or fullwidth hyphen with whitespace on both sides, so an
     * unspaced "A-B" is not split.
     */
    private val dashSeparatorPattern = Regex("""\s+[-–—－]\s+""")

    // Rewrites every NNNxNNNbb size segment of the URL to the 600x600 variant.
    private fun upgradeArtworkUrl(rawUrl: String): String {
        // Example: ".../100x100bb.jpg" becomes ".../600x600bb.jpg"; without an extension group 3
        // is empty, so "/300x300bb" becomes "/600x600bb".
        var match = sizeSuffixPattern.find(rawUrl) ?: return rawUrl
        val result = StringBuilder(rawUrl.length)
        var searchFrom = 0
        while (true) {
            result.append(rawUrl, searchFrom, match.range.first)
            result.append("/${COVER_REQUEST_EDGE}x${COVER_REQUEST_EDGE}bb${match.groupValues[3]}")
            searchFrom = match.range.last + 1
            val next = match.next()
            // Stops once the end of the string is reached or there is no further match.
            if (searchFrom >= rawUrl.length || next == null) break
            match = next
        }
        if (searchFrom < rawUrl.length) result.append(rawUrl, searchFrom, rawUrl.length)
        return result.toString()
    }

    /**
     * Splits a "left - right" title into title and artist, using the given artist to decide which
     * side is the song.
     */
    private fun parseKey(title: String?, artist: String?): TrackKey {
        val rawTitle = title?.trim() ?: ""
        val rawArtist = normalizeText(artist)
        // Checked on the raw title, before noise stripping can alter the leading number.
        val numbered = trackPrefixPattern.containsMatchIn(rawTitle)
        val cleaned = normalizeText(LyricsMeta.stripNoise(rawTitle))
        val parts = when {
            cleaned.isEmpty() -> TrackKey("", rawArtist, "")
            else -> {
                val match = dashSeparatorPattern.find(cleaned)
                if (match != null) {
                    val left = cleaned.substring(0, match.range.first).trim()
                    val right = cleaned.substring(match.range.last + 1).trim()
                    when {
                        left.isEmpty() || right.isEmpty() -> TrackKey(cleaned, rawArtist, "")
                        // When the given artist matches one side of the dash, the other side
                        // becomes the title.
                        rawArtist.isNotEmpty() && right.equals(rawArtist, ignoreCase = true) ->
                            TrackKey(normalizeText(left), rawArtist, "")
                        rawArtist.isNotEmpty() && left.equals(rawArtist, ignoreCase = true) ->
                            TrackKey(normalizeText(right), rawArtist, "")
                        rawArtist.isEmpty() && numbered ->
                            TrackKey(normalizeText(left), normalizeText(right), "")
                        // With no artist and no track number, "Band - Song" is read as artist
                        // "Band", title "Song".
                        rawArtist.isEmpty() ->
                            TrackKey(normalizeText(right), normalizeText(left), "")
                        else -> TrackKey(cleaned, rawArtist, "")
                    }
                } else TrackKey(cleaned, rawArtist, "")
            }
        }
        val metaAlbum = normalizeText(LyricsMeta.stripNoise(""))
        val resolvedAlbum = metaAlbum.takeIf { it.isNotBlank() } ?: normalizeText(null)
        return TrackKey(parts.title, parts.artist, resolvedAlbum)
    }

    /**
     * Matches leading track numbers such as "03 ", "track 7 - " or "CD1-05. ".
     */
    private val trackPrefixPattern = Regex(
        """(?i)^\s*(?:(?:cd|disc)\s*\d+\s*[-_. ]+)?(?:track\s*)?\d{1,3}\s*[-_.、． ]+""",
    )

    /**
     * Blank text, a lone dash or underscore, and the listed placeholder artist names
     * (case-insensitive) all become empty.
     */
    private fun normalizeText(value: String?): String {
        val t = value?.trim() ?: ""
        if (t.isEmpty()) return ""
        return when (t.lowercase()) {
            "-", "–", "—", "_" -> ""
            "<unknown>", "unknown", "unknown artist", "various artists", "va",
            "未知", "未知歌手", "群星" -> ""
            else -> t
        }
    }

    /**
     * Example: title "Song", artist "Band" gives "v5|song|band" when noise stripping leaves them
     * unchanged; album never enters the key.
     */
    fun cacheKey(title: String?, artist: String?): String {
        val key = parseKey(title, artist)
        return "$CACHE_VERSION|${key.title}|${key.artist}".lowercase(Locale.ROOT)
    }

    private fun cacheDir(context: Context): File? = runCatching {
        // Created on every call; callers check the files themselves rather than the mkdirs result.
        File(context.applicationContext.filesDir, "cover_art_caa").apply { mkdirs() }
    }.getOrNull()

    /**
     * Removes any .miss sibling, then writes JPEG at quality 88; a failed write deletes the
     * partial file.
     */
    private fun writeCache(directory: File, key: String, bitmap: Bitmap) {
        File(directory, cacheFileName(key, hit = false)).delete()
        val target = File(directory, cacheFileName(key, hit = true))
        runCatching {
            target.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
            }
        }.onFailure {
            target.delete()
        }
    }

    private fun cacheFileName(key: String, hit: Boolean): String {
        // SHA-1 hex gives a 40-character name, so free-form title text never reaches the file
        // system.
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString("", transform = { "%02x".format(it) }) + if (hit) ".jpg" else ".miss"
    }

    /**
     * Expired entries are removed lazily, here, when they are next checked.
     */
    fun isMissCached(key: String): Boolean {
        val expiresAt = missExpiry[key] ?: return false
        if (expiresAt <= System.currentTimeMillis()) {
            missExpiry.remove(key)
            return false
        }
        return true
    }

    /**
     * Held in memory only: emptied by clearCache and not kept across process restarts.
     */
    val missExpiry = ConcurrentHashMap<String, Long>()
    /**
     * Groups 1 and 2 are the width and height, group 3 is the optional file extension.
     */
    private val sizeSuffixPattern = Regex(
        """/(\d{3,5})x(\d{3,5})bb(\.[a-zA-Z0-9]+)?""",
    )

    private fun encodeQuery(value: String): String {
        // URLEncoder uses form encoding, where a space becomes '+'; it is rewritten as %20 for the
        // query string.
        return URLEncoder.encode(value.trim(), StandardCharsets.UTF_8.name())
            .replace("+", "%20")
    }

    private fun openConnection(
        requestUrl: String,
        followRedirects: Boolean,
    ): HttpURLConnection {
        // Each request is bounded by a 6 s connect and a 10 s read timeout.
        return (URL(requestUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = followRedirects
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            )
            setRequestProperty("Referer", "https://lrc.cx/")
            setRequestProperty("Accept", "image/*,*/*")
        }
    }

    /**
     * Example: 1000x800 scales by 0.512 to 512x409; the source is recycled once a new bitmap is
     * created.
     */
    private fun scaleBitmap(source: Bitmap): Bitmap {
        val longEdge = max(source.width, source.height)
        if (longEdge <= MAX_COVER_EDGE) return source
        val scale = MAX_COVER_EDGE.toFloat() / longEdge.toFloat()
        val w = (source.width * scale).toInt().coerceAtLeast(1)
        val h = (source.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(source, w, h, true)
        if (scaled != source) source.recycle()
        return scaled
    }

    /**
     * Runs the callback inline on the main thread, otherwise posts it to the main looper.
     */
    fun deliverOnMain(bitmap: Bitmap?, callback: (Bitmap?) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.invoke(bitmap)
        } else {
            mainHandler.post { callback.invoke(bitmap) }
        }
    }

}
