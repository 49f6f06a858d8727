package app.lyrics

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.SystemClock
import android.widget.PopupWindow
import app.PlaybackSource
import app.localmusic.LocalMusicUtils
import app.localmusic.PlaybackController
import app.log.Logger
import app.music.PlaybackState2
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import media.MediaControllers
import org.json.JSONObject

/**
 * Shared lyric helpers: the playback-position anchor the lyric timing runs on, title and song-id
 * normalising, the on-disk lyric cache and the online look-up.
 */
object LyricSupport {
    private const val CACHE_DIR = "lyric_cache"

    // ── timing anchor: position at anchorTime, moving at playbackSpeed while playing ──
    val lock = Any()
    @Volatile var basePositionMs = -1L
    @Volatile var baseDurationMs = 0L
    @Volatile var anchorTime = 0L
    @Volatile var anchored = false
    @Volatile var playbackSpeed = 1.0f
    @Volatile var lastSyncTime = 0L
    @Volatile var controller: MediaController? = null
    @Volatile var sessionPositionMs = 0L
    @Volatile var sessionSyncTime = 0L
    @Volatile var anchorPlaying = false

    // ── log throttling and the last title found without lyrics ──
    @Volatile var lastLogKey = ""
    @Volatile var lastLogTime = 0L
    @Volatile var lastMissingTitle = ""
    var hintPopup: PopupWindow? = null

    /** Takes a fresh anchor from the built-in player or the followed media session. */
    fun refreshProgress(context: Context, source: PlaybackSource?) {
        if (source == PlaybackSource.VehicleMedia) return
        val now = SystemClock.elapsedRealtime()
        val service = LocalMusicPlaybackService.instance
        if (service != null && MediaControllers.isLocalPlayer(context, app.lyrics.LyricController.resolveSourcePackage())) {
            val state = PlaybackController.state
            synchronized(lock) {
                basePositionMs = LocalMusicUtils.currentPosition().coerceAtLeast(0L)
                baseDurationMs = state.duration
                anchorTime = now
                playbackSpeed = 1.0f
                anchorPlaying = service.player?.isPlaying == true
                anchored = true
                lastSyncTime = now
            }
            return
        }
        val active = MediaControllers.activeController(context) ?: return
        val playback = active.playbackState ?: return
        synchronized(lock) {
            controller = active
            basePositionMs = playback.position.coerceAtLeast(0L)
            baseDurationMs = active.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)?.coerceAtLeast(0L) ?: 0L
            // The session stamps its position with elapsedRealtime; 0 means "now".
            anchorTime = playback.lastPositionUpdateTime.takeIf { it > 0L } ?: now
            playbackSpeed = if (playback.playbackSpeed > 0f) playback.playbackSpeed else 1.0f
            anchorPlaying = playback.state == PlaybackState.STATE_PLAYING
            anchored = true
            lastSyncTime = now
            sessionPositionMs = basePositionMs
            sessionSyncTime = now
        }
    }

    /** The position now, moved on from the anchor while playing; null without an anchor. */
    fun readProgress(context: Context, source: PlaybackSource?): PlaybackState2? {
        if (source == PlaybackSource.VehicleMedia) return null
        if (SystemClock.elapsedRealtime() - lastSyncTime > 2_000L) refreshProgress(context, source)
        synchronized(lock) {
            if (!anchored || basePositionMs < 0L) return null
            val elapsed = (SystemClock.elapsedRealtime() - anchorTime).coerceAtLeast(0L)
            var position = if (anchorPlaying) basePositionMs + (elapsed * playbackSpeed).toLong() else basePositionMs
            if (baseDurationMs > 0L) position = position.coerceAtMost(baseDurationMs)
            return PlaybackState2(position, baseDurationMs, anchorPlaying)
        }
    }

    /** Drops the anchor, e.g. when the song changes. */
    fun clearPlayback() {
        synchronized(lock) {
            basePositionMs = -1L
            baseDurationMs = 0L
            anchorTime = 0L
            anchored = false
            playbackSpeed = 1.0f
            lastSyncTime = 0L
            controller = null
            sessionPositionMs = 0L
            sessionSyncTime = 0L
            anchorPlaying = false
        }
    }

    // ── titles and ids ──

    /**
     * Title and artist as the lyric search wants them: noise stripped, and "Artist - Title" split
     * when the artist field is empty.
     */
    fun normalizeMetadata(packageName: String?, title: String, artist: String): Pair<String, String> {
        val cleanTitle = LyricsMeta.stripNoise(title).ifEmpty { title.trim() }
        if (artist.isNotBlank()) return cleanTitle to artist.trim()
        val split = Regex("""\s+[-–—－]\s+""").find(cleanTitle) ?: return cleanTitle to ""
        val left = cleanTitle.substring(0, split.range.first).trim()
        val right = cleanTitle.substring(split.range.last + 1).trim()
        return if (left.isEmpty() || right.isEmpty()) cleanTitle to "" else right to left
    }

    /** Case-, width- and space-insensitive title comparison; blank never matches. */
    fun isSameTitle(first: String?, second: String?): Boolean {
        val a = normalizeKey(first)
        return a.isNotEmpty() && a == normalizeKey(second)
    }

    /** A comparable key: lower case, no spaces or punctuation, full-width folded. */
    fun normalizeKey(text: String?): String {
        val t = LyricsMeta.stripNoise(text).lowercase(Locale.ROOT)
        val sb = StringBuilder(t.length)
        for (ch in t) {
            val c = if (ch in '\uFF01'..'\uFF5E') (ch - 0xFEE0) else ch
            if (c.isLetterOrDigit()) sb.append(c)
        }
        return sb.toString()
    }

    /** A song id comparable across one app's spellings ("kw_123", "123"); empty when unusable. */
    fun normalizeSongId(packageName: String?, songId: String?): String {
        val id = songId?.trim().orEmpty()
        if (id.isEmpty() || !hasReliableSongId(packageName)) return ""
        return id.removePrefix("kw_").lowercase(Locale.ROOT)
    }

    /** Players whose media ids name the song (not a queue slot). */
    fun hasReliableSongId(packageName: String?): Boolean {
        val pkg = packageName?.trim().orEmpty()
        if (pkg.isEmpty()) return false
        return when (MusicAppDetector.detectByPackageName(pkg)) {
            BlurTask.Kuwo, BlurTask.Soda, BlurTask.Netease, BlurTask.Qq, BlurTask.Kugou -> true
            else -> false
        }
    }

    fun logFetchFailure(title: String, error: Throwable) {
        val now = SystemClock.elapsedRealtime()
        if ("fetch|$title" == lastLogKey && now - lastLogTime < 8000L) return
        lastLogKey = "fetch|$title"
        lastLogTime = now
        Logger.w("歌词获取失败: $title", error)
    }

    // ── window ──

    /** The overlay size kept inside the screen (at least a fifth of it). */
    fun clampOverlaySize(width: Int, context: Context, height: Int): Pair<Int, Int> {
        val metrics = context.resources.displayMetrics
        val w = width.coerceIn(metrics.widthPixels / 5, metrics.widthPixels)
        val h = height.coerceIn(metrics.heightPixels / 10, metrics.heightPixels)
        return w to h
    }

    /** Tells once per missing grant that the floating lyric needs the overlay permission. */
    fun showOverlayPermissionHint(granted: Boolean, force: Boolean) {
        if (granted) return
        val now = SystemClock.elapsedRealtime()
        if (!force && "overlay" == lastLogKey && now - lastLogTime < 8000L) return
        lastLogKey = "overlay"
        lastLogTime = now
        Logger.w("悬浮歌词需要悬浮窗权限")
    }

    /** The cache file for a lyric key (title|artist|duration bucket|id), named by its SHA-1. */
    fun cacheFile(context: Context, key: String): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
        val name = digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return File(File(context.applicationContext.filesDir, CACHE_DIR), "$name.json")
    }

    /** The cached texts for [key], or null when missing, unreadable or older than the cache setting allows. */
    fun readCachedLyrics(context: Context, key: String): LyricSource? {
        val level = LyricWindowController.getCacheLevel(context)
        if (level == CacheLevel.Off) return null
        val file = cacheFile(context, key)
        if (!file.isFile) return null
        if (level != CacheLevel.Forever && System.currentTimeMillis() - file.lastModified() > level.days * 86_400_000L) {
            file.delete()
            return null
        }
        return runCatching {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            LyricSource(
                json.optString("lyric").ifEmpty { null },
                json.optString("translation").ifEmpty { null },
                json.optString("romanization").ifEmpty { null },
            ).takeIf { !it.lyric.isNullOrBlank() || !it.romanization.isNullOrBlank() }
        }.getOrNull()
    }

    fun writeCachedLyrics(context: Context, key: String, lyric: String?, translation: String?, romanization: String?) {
        if (lyric.isNullOrBlank() && romanization.isNullOrBlank()) return
        if (LyricWindowController.getCacheLevel(context) == CacheLevel.Off) return
        runCatching {
            val file = cacheFile(context, key)
            file.parentFile?.mkdirs()
            val json = JSONObject()
                .put("lyric", lyric.orEmpty())
                .put("translation", translation.orEmpty())
                .put("romanization", romanization.orEmpty())
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }.onFailure { Logger.w("写歌词缓存失败: ${it.message}", it) }
    }

    /**
     * The online look-up. Only the Soda player's song id has a page the code knows
     * ([LyricParser.fetchLyrics]); other players get no online lyrics here.
     */
    fun fetchOnline(durationMs: Long, context: Context, packageName: String?, mediaId: String?, title: String, artist: String): FetchResult? {
        val id = mediaId?.trim().orEmpty()
        if (id.isEmpty()) return null
        if (MusicAppDetector.detectByPackageName(packageName) != BlurTask.Soda) return null
        val source = LyricParser.fetchLyrics(id, packageName) ?: return null
        val parsed = LyricParser.parse(source.lyric, source.translation, source.romanization, title, artist)
        return if (parsed.lines.isEmpty()) null else FetchResult(source, parsed)
    }
}
