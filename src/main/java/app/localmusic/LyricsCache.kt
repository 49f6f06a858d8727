/*
 * Loads lyrics for a track by trying several sources in turn. It keeps a one-entry memory of the
 * last lyrics found and of the last track found without any. loadLyric holds lock for the whole
 * search and reads requestCount once at the start, then passes that value down so storeLyricFile
 * can skip or undo a cache write when clearCache has bumped the counter in the meantime.
 * clearCache resets the memory, deletes the files in lyric_cache and posts the registered
 * listeners. updateState records a finished result and, when notify is set, posts non-empty ready
 * lyrics to the main thread.
 */
package app.localmusic

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.launcher.task.NamedThreadFactory
import app.lyrics.LyricLine
import app.lyrics.LyricParser
import app.lyrics.LyricSupport
import app.lyrics.findInMediaStore
import app.lyrics.findLyricFile
import tasks.AcIntReader
import java.io.File
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

object LyricsCache {
    private const val CACHE_DIR = "lyric_cache"
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented once per clearCache call; generation exposes the same counter.
     */
    val clearCount = AtomicLong()
    /**
     * Also bumped by clearCache; a load compares its saved value against this to notice a clear
     * that happened while it ran.
     */
    val requestCount = AtomicLong()
    val generation: AtomicLong get() = clearCount
    /**
     * Serialises every loadLyric call, so only one lyric search runs at a time.
     */
    val lock = Any()
    val executor: ExecutorService = Executors.newSingleThreadExecutor(
        NamedThreadFactory(4),
    )
    /**
     * Callbacks run after clearCache; the copy-on-write list can change while clearCache works on
     * a snapshot of it.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Matches a line made of a single bracketed tag and nothing else, such as [ar:Name].
     */
    val bracketPattern = Regex("^\\[[^\\]]+]$")

    // Key of the last track for which no lyrics were found, and when that happened.
    @Volatile
    var currentKey = ""

    @Volatile
    var currentSince = 0L

    /**
     * The last READY result; getCachedLyric serves it again for the same track key.
     */
    @Volatile
    var currentLyric: LoadResult? = null

    /**
     * Turns one source's raw text into a READY result. The text is saved to the cache under key
     * before parsing, with empty translation and romanization. Timed parsing is tried first and
     * plain lines are the fallback. Returns null for null or blank text, or when neither parse
     * yields a line, so the caller moves on to its next source.
     */
    fun fetchLyric(
        context: Context,
        key: String,
        trackKey: String,
        text: String?,
        source: LyricSource,
        requestId: Long,
    ): LoadResult? {
        if (text != null && !text.isBlank()) {
            storeLyricFile(requestId, context, key, text, "", "")
            val parsedLines = LyricParser.parse(text, null, null, "", "").lines
            if (parsedLines.isNotEmpty()) {
                return LoadResult(trackKey, parsedLines, LyricStatus.READY, source)
            }
            val plainLines = parseLyricLines(text)
            if (plainLines.isNotEmpty()) {
                return LoadResult(trackKey, plainLines, LyricStatus.READY, source)
            }
        }
        return null
    }

    /**
     * Returns the number of cache files deleted; this is 0 when applicationContext is null, the
     * directory is missing, or listing or deleting throws.
     */
    fun clearCache(context: Context): Int {
        val appContext = context.applicationContext
        clearCount.incrementAndGet()
        // Bumping requestCount makes any load already in progress drop its later cache writes in
        // storeLyricFile.
        requestCount.incrementAndGet()
        currentLyric = null
        currentKey = ""
        currentSince = 0L
        val deleted = appContext?.let { safe { File(it.filesDir, CACHE_DIR).listFiles()?.count { file -> file.isFile && file.delete() } ?: 0 } } ?: 0
        // Listeners run later on the main thread from a snapshot, each inside runCatching so one
        // failing listener does not stop the rest.
        listeners.toList().takeIf { it.isNotEmpty() }?.let { snapshot ->
            mainHandler.post { snapshot.forEach { listener -> runCatching { listener() } } }
        }
        return deleted
    }

    fun storeLyricFile(
        requestId: Long,
        context: Context,
        key: String,
        primaryText: String?,
        secondaryText: String?,
        tertiaryText: String?,
    ) {
        // A write from a load that began before the latest clear is skipped.
        if (requestCount.get() != requestId) return
        LyricSupport.writeCachedLyrics(context, key, primaryText, secondaryText, tertiaryText)
        // The cache was cleared while saving; drop the stale file.
        if (requestCount.get() != requestId) {
            safe { LyricSupport.cacheFile(context, key).delete() }
        }
    }

    /**
     * Plain-text fallback: each line is trimmed, filtered and stripped of brackets by
     * LocalMusicTextFunction helpers, and at most 400 remaining lines are kept; three surviving
     * lines get 0, 1 and 2 as their first value.
     */
    fun parseLyricLines(text: String) = Ref.IntRef().let { counter ->
        text.lineSequence()
            .map { LocalMusicTextFunction.trimmed(it) as String }
            .filter { LocalMusicTextFunction.notMatchingPattern(it) as Boolean }
            .map { LocalMusicTextFunction.withoutBrackets(it) as String }
            .filter { LocalMusicTextFunction.notBlank(it) as Boolean }
            .take(400)
            // Untimed lines keep their order through their index.
            .map { LyricLine((counter.element++).toLong(), it) }
            .toList()
    }

    /**
     * A READY result replaces currentLyric and clears the empty marker when it names the same
     * track. An EMPTY result drops currentLyric for that track and marks the track as empty. Any
     * other status changes nothing and never notifies.
     */
    fun updateState(result: LoadResult, notify: Boolean) {
        when (result.status) {
            LyricStatus.READY -> {
                currentLyric = result
                if (currentKey == result.trackKey) {
                    currentKey = ""
                    currentSince = 0L
                }
            }
            LyricStatus.EMPTY -> {
                if (currentLyric?.trackKey == result.trackKey) currentLyric = null
                // The existing timestamp is kept while the window is still open, so repeated empty
                // results do not extend the one-minute window.
                if (!isRecentEmpty(result.trackKey)) {
                    currentKey = result.trackKey
                    currentSince = SystemClock.elapsedRealtime()
                }
            }
            else -> return
        }
        if (notify && result.status == LyricStatus.READY && result.lines.isNotEmpty()) {
            mainHandler.post(AcIntReader(8, result))
        }
    }

    // True when the same track was found without lyrics less than a minute ago.
    fun isRecentEmpty(trackKey: String): Boolean {
        val key = trackKey.trim()
        if (key.isEmpty() || key != currentKey) return false
        // For example, a track marked at 10000 ms gives true when checked at 69999 ms and false at
        // 70000 ms.
        return SystemClock.elapsedRealtime() - currentSince < 60000L
    }

    // Tries sidecar, cache, embedded tags, lyric files and finally the online lookup.
    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    fun loadLyric(context: Context, track: Track): LoadResult {
        // The lock is held through the whole search, including the online fetch, so a second call
        // waits until this one returns.
        synchronized(lock) {
            // Read once, so every cache write in this load carries the same id and a clear in
            // between cancels all of them.
            val request = requestCount.get()
            val key = track.key
            val cached = getCachedLyric(key)
            // A READY result already in memory for this track skips every other source.
            if (cached != null) return cached
            // The cache key includes title and artist, so the same track key with changed tags
            // reads and writes a different cache file.
            val cacheKey = "local|$key|${track.title}|${track.artist}"
            val path = track.path
            // Uses the part after the last '/', or the whole path when it has no '/', or the title
            // when there is no path.
            val fileName = if (path != null) path.substringAfterLast('/', path) else track.title
            val uriText = track.uri.toString()
            fetchLyric(
                context,
                cacheKey,
                key,
                findInMediaStore(context, uriText, track.title, track.artist, fileName, track.path),
                LyricSource.SIDECAR,
                request,
            )?.let { return it }
            // Cached text is parsed as timed lyrics first; if that yields nothing, its non-blank
            // parts are joined line by line and parsed as plain text.
            val stored = LyricSupport.readCachedLyrics(context, cacheKey)
            if (stored != null) {
                val parsed = LyricParser.parse(stored.lyric, stored.translation, stored.romanization, track.title, track.artist)
                if (parsed.lines.isNotEmpty()) {
                    return LoadResult(key, parsed.lines, LyricStatus.READY, LyricSource.CACHE)
                }
                val joined = listOf(stored.lyric, stored.translation, stored.romanization)
                    .filter { !it.isNullOrBlank() }
                    .joinToString("\n")
                val storedLines = parseLyricLines(joined)
                if (storedLines.isNotEmpty()) {
                    return LoadResult(key, storedLines, LyricStatus.READY, LyricSource.CACHE)
                }
            }
            fetchLyric(context, cacheKey, key, LocalMusicUtils.readEmbeddedLyrics(context, track), LyricSource.EMBEDDED, request)
                ?.let { return it }
            fetchLyric(
                context,
                cacheKey,
                key,
                findLyricFile(context, uriText, track.title, track.artist, fileName, track.path),
                LyricSource.FILE,
                request,
            )?.let { return it }
            // A track found empty within the last minute skips the online lookup.
            if (isRecentEmpty(key)) {
                return LoadResult(key, LyricStatus.EMPTY)
            }
            val packageName = context.packageName
            // An artist of just an em dash counts as unknown and is sent as empty.
            val artist = track.artist.takeUnless { it == "\u2014" } ?: ""
            val online = LyricSupport.fetchOnline(track.duration, context, packageName, null, track.title, artist)
            if (online != null) {
                val texts = online.source
                // Online text is cached even when it later parses to no lines.
                storeLyricFile(request, context, cacheKey, texts.lyric, texts.translation, texts.romanization)
                // Lines that fetchOnline already parsed are preferred; otherwise the raw source
                // texts are parsed with the cleaned artist.
                val onlineLines = if (online.lyrics.lines.isEmpty()) {
                    val fallback = online.source
                    LyricParser.parse(fallback.lyric, fallback.translation, fallback.romanization, track.title, artist).lines
                } else {
                    online.lyrics.lines
                }
                if (onlineLines.isNotEmpty()) {
                    return LoadResult(key, onlineLines, LyricStatus.READY, LyricSource.ONLINE)
                }
            }
            // This only reports the empty result; the one-minute marker is set when the caller
            // passes it to updateState.
            return LoadResult(key, LyricStatus.EMPTY)
        }
    }

    /**
     * Returns currentLyric only when the trimmed key is non-empty, equals its trackKey and the
     * status is READY; because the memory holds one track, any other key gets null.
     */
    fun getCachedLyric(trackKey: String): LoadResult? {
        val key = trackKey.trim()
        if (key.isEmpty()) return null
        val current = currentLyric ?: return null
        return if (current.trackKey == key && current.status == LyricStatus.READY) current else null
    }
}

/**
 * Runs block and turns any Throwable, errors included, into null.
 */
internal inline fun <T> safe(block: () -> T?): T? = try {
    block()
} catch (_: Throwable) {
    null
}
