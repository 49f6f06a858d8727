/*
 * Watches media-session snapshots, works out which app and song is playing, loads lyrics for it on
 * a background thread and draws the current line into an overlay, either a floating system window
 * or a view embedded in the launcher activity. Snapshots reach updateLyricLine through
 * connectionCallback. That method updates song identity and position, then either redraws or
 * queues fetchLyrics on a single-thread executor. fetchLyrics posts its result back to the
 * main-thread handler through postIfCurrent. Every cancel, reset or new fetch increments
 * sessionId, so work from an older session finds its number stale and stops. start must run before
 * the rest does anything: it sets active and registers with MediaSessionMonitor, and reset undoes
 * both.
 */
package app.lyrics

import android.content.Context
import android.media.MediaMetadata
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.fenvevia.qiangu.launcher.lyric.LyricFadeColumn

import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

import app.ActivityHolder
import app.boot.AppContextHolder as Localization
import app.OverlayWindows
import app.PlaybackSource
import app.music.MusicAppRegistry
import media.LastMediaPackage
import media.MediaConsumer
import media.MediaControllers
import media.MediaSessionMonitor
import media.MediaSnapshot
import media.SessionState
import app.localmusic.LikedTracksStore
import app.localmusic.LoadResult
import app.localmusic.LocalMusicState
import app.localmusic.LocalMusicUtils
import app.localmusic.LyricsCache
import app.localmusic.PlaybackController
import app.localmusic.LocalMusicSeekListener
import app.launcher.task.ButtonClickListener2

object LyricController {

    /**
     * Set by scheduleRetry once eight attach retries have failed; while set, render stops asking
     * for another refresh when the overlay is not showing. start, resetRetry, a successful attach
     * and reset clear it.
     */
    @Volatile var retryExhausted = false
    /**
     * Set on the first vehicle-media snapshot, which clears state and queues one attach. Later
     * vehicle snapshots then only toggle overlay visibility instead of repeating that work.
     * Cleared by resetRetry while the source is still vehicle media, and by clearState and reset.
     */
    @Volatile var vehicleSwitching = false
    /**
     * Mirrors lyricLines.hasLyrics(); setLines is the only code here that updates it.
     */
    @Volatile var hasLyrics = false
    /**
     * Written by render from the located line's inGap flag and cleared by setLines when the new
     * document has no lines.
     */
    @Volatile var lastLineReached = false
    /**
     * Single daemon worker for lyric fetches and desktop progress refreshes. updateLyricLine and
     * resume create it on demand when it is null or shut down, and reset shuts it down with
     * shutdownNow.
     */
    var executor: ExecutorService? = null
    /**
     * The latest queued fetch. It is cancelled with interruption before a new one is queued, and
     * notifyListeners reports Loading while it is not done.
     */
    var pendingTask: Future<*>? = null
    /**
     * Number of attach retries already scheduled. scheduleRetry turns it into the delay and stops
     * at eight.
     */
    var retryCount = 0
    /**
     * Application context stored by start, scheduleRefresh and resume. Rendering, snapshot
     * handling and resource lookups return early while it is null.
     */
    @Volatile var appContext: Context? = null
    /**
     * Source chosen by resolveMediaSource for the latest snapshot. It is null before the first
     * snapshot and after reset, and vehicle media turns off fetching and line rendering.
     */
    @Volatile var mediaSource: PlaybackSource? = null
    @Volatile var lastSnapshot: MediaSnapshot? = null
    /**
     * Last known playback position in ms. render extrapolates from it using positionTimestamp
     * while playing.
     */
    @Volatile var positionMs = 0L
    /**
     * Copy of positionMs taken once the position passes 8000 ms. Song-change checks use it as
     * evidence that the current song had been playing for a while, even after positionMs jumps
     * back near zero.
     */
    @Volatile var stablePositionMs = 0L
    @Volatile var durationMs = 0L
    /**
     * elapsedRealtime at which positionMs was last read from the player. Zero turns off
     * extrapolation in render.
     */
    @Volatile var positionTimestamp = 0L
    @Volatile var playing = false
    /**
     * Prevents scheduleScroll from posting scrollRunnable a second time while it is already
     * looping; cancelScroll clears it.
     */
    @Volatile var scrollScheduled = false
    /**
     * Lyric-level wait state, not player pause: true while lyrics are pending or absent for a new
     * song, so render shows the loading text. Change it only through setPaused so listeners are
     * told.
     */
    @Volatile var paused = false
    /**
     * Together with suspended this makes isSuppressed true, which stops rendering, fetching and
     * session matching; resume clears both.
     */
    @Volatile var hidden = false
    @Volatile var suspended = false
    /**
     * Read and cleared by resume, which then forces attachOverlay if the overlay is not showing.
     */
    @Volatile var reattachPending = false

    /**
     * Main-looper handler: every runnable and every view update in this object is posted here.
     */
    val handler = Handler(Looper.getMainLooper())
    val active = AtomicBoolean(false)
    /**
     * Generation counter for fetch work. A fetch captures the value it was queued with, and
     * isSessionCurrent and postIfCurrent drop any result whose value no longer matches.
     */
    val sessionId = AtomicLong(0L)
    val overlay = LyricOverlay()
    /**
     * Copy-on-write so notifyListeners can iterate while listeners are added or removed from other
     * threads.
     */
    val listeners = CopyOnWriteArrayList<LyricListener>()

    /**
     * Lyric document on display or being filled. setLines is the only code here that replaces it,
     * which keeps hasLyrics and the listeners in step.
     */
    @Volatile var lyricLines = LyricDocument(emptyList())
    /**
     * Fetch key, as built by buildFetchKey, of the lyrics that are loaded or being loaded; empty
     * means none. updateLyricLine compares a freshly built key against it to decide whether to
     * fetch again.
     */
    @Volatile var currentKey = ""
    /**
     * Song identity of the form title|artist|package|id, built from normalized parts in
     * updateLyricLine. A different value marks a track change.
     */
    @Volatile var lastLyricsKey = ""
    @Volatile var currentTitle = ""
    @Volatile var currentArtist = ""
    @Volatile var currentSourceId = ""
    /**
     * Holds the last non-blank package name seen in third-party snapshots, not an artist. The fast
     * path and the package-change check compare against it, and it is part of the identity key.
     */
    @Volatile var lastArtistKey = ""

    /**
     * retryRunnable and startRunnable do the same non-forced attach, but as separate instances
     * scheduled retries and refresh requests can be removed from the handler independently.
     */
    val retryRunnable = Runnable { appContext?.let { attachOverlay(it, false) } }
    val startRunnable = Runnable { appContext?.let { attachOverlay(it, false) } }
    /**
     * Posted 280 ms after a fetch is queued so the loading state gets drawn; cancelDelayedRefresh
     * removes it.
     */
    val delayedRunnable = Runnable { render(false) }
    /**
     * Redraws every 50 ms while canScroll holds. Once it fails, the runnable clears
     * scrollScheduled and stops reposting itself.
     */
    val scrollRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!canScroll()) {
                cancelScroll()
                return
            }
            render(false)
            handler.postDelayed(this, 50L)
        }
    }
    /**
     * Kept in a field so reset can unregister the same instance that start registered.
     */
    val connectionCallback: (MediaSnapshot) -> Unit = { snapshot -> updateLyricLine(snapshot) }
    /**
     * Strips a trailing audio file extension from titles, and trackNumberRegex then strips a
     * leading track number with its separators. For example "01 - Song.mp3" becomes "01 - Song"
     * and then "Song".
     */
    val audioExtensionRegex = Regex("\\.(mp3|flac|wav|m4a|aac|ogg|wma|ape)$", RegexOption.IGNORE_CASE)
    val trackNumberRegex = Regex("^\\d{1,3}[\\.\\-_\\s]+")

    fun isSessionCurrent(session: Long): Boolean {
        // A session counts only while the controller is active, the id still matches, nothing
        // suppresses it and the source is not vehicle media, so switching to vehicle media also
        // invalidates a running fetch.
        return active.get() && sessionId.get() == session && !isSuppressed() && mediaSource != PlaybackSource.VehicleMedia
    }

    fun reset() {
        // When already inactive there is no session state to clear, so only the overlay, the
        // pending task and the executor are released.
        if (!active.getAndSet(false)) {
            overlay.detach()
            pendingTask?.cancel(true)
            pendingTask = null
            executor?.shutdownNow()
            executor = null
            return
        }
        // The session id is bumped first so a fetch still running on the executor fails its next
        // isSessionCurrent check before the fields below are emptied.
        sessionId.incrementAndGet()
        cancelScroll()
        handler.removeCallbacks(retryRunnable)
        handler.removeCallbacks(startRunnable)
        handler.removeCallbacks(delayedRunnable)
        retryCount = 0
        retryExhausted = false
        MediaSessionMonitor.unregister(connectionCallback)
        MediaSessionMonitor.setEnabled(false)
        setLines(LyricDocument(emptyList()))
        currentKey = ""
        mediaSource = null
        lastSnapshot = null
        positionMs = 0L
        stablePositionMs = 0L
        durationMs = 0L
        lastLyricsKey = ""
        currentTitle = ""
        currentArtist = ""
        currentSourceId = ""
        lastArtistKey = ""
        positionTimestamp = 0L
        playing = false
        setPaused(false)
        hidden = false
        suspended = false
        reattachPending = false
        vehicleSwitching = false
        KuwoProgressPoller.stop()
        // Position anchoring fields are reset under LyricSupport.lock, the same lock the other
        // writers of these fields in this object take.
        synchronized(LyricSupport.lock) {
            LyricSupport.basePositionMs = -1L
            LyricSupport.baseDurationMs = 0L
            LyricSupport.anchorTime = 0L
            LyricSupport.anchored = false
            LyricSupport.playbackSpeed = 1.0f
            LyricSupport.lastSyncTime = 0L
            LyricSupport.controller = null
            LyricSupport.sessionPositionMs = 0L
            LyricSupport.sessionSyncTime = 0L
        }
        // Teardown order: the overlay is detached before the fetch is cancelled and the executor
        // is stopped with interruption.
        overlay.detach()
        pendingTask?.cancel(true)
        pendingTask = null
        executor?.shutdownNow()
        executor = null
    }

    fun cancelScroll() {
        scrollScheduled = false
        handler.removeCallbacks(scrollRunnable)
    }

    /**
     * Runs only for a playing, unsuppressed third-party source whose package is matched by
     * MusicAppRegistry.isKuwoPackage. Every other case stops the poller.
     */
    fun startProgressThread(context: Context) {
        // All four conditions are checked on each call, so callers can invoke this after any state
        // change and it either starts the poller or stops it.
        if (active.get() && !isSuppressed() && playing && mediaSource == PlaybackSource.ThirdParty) {
            val kuwo = MusicAppRegistry.isKuwoPackage(resolveSourcePackage())
            if (kuwo) {
                val applicationContext = context.applicationContext
                // compareAndSet makes sure only one poller thread runs; a call made while the flag
                // is already set does nothing.
                if (KuwoProgressPoller.running.compareAndSet(false, true)) {
                    val thread = Thread({ KuwoProgressPoller.poll(applicationContext) }, "LyricKuwoProgress")
                    thread.isDaemon = true
                    KuwoProgressPoller.thread = thread
                    try {
                        thread.start()
                    } catch (e: Throwable) {
                        KuwoProgressPoller.running.set(false)
                        KuwoProgressPoller.thread = null
                    }
                }
            } else {
                KuwoProgressPoller.stop()
            }
            return
        }
        KuwoProgressPoller.stop()
    }

    fun scheduleScroll() {
        // Calling this when scrolling is not allowed cancels the loop; calling it when the loop is
        // already queued does nothing.
        if (!canScroll()) {
            cancelScroll()
            return
        }
        if (scrollScheduled) return
        scrollScheduled = true
        handler.post(scrollRunnable)
    }

    fun loadString(resId: Int): String {
        // Prefers the application context. Otherwise it uses the held activity only while that
        // activity is neither finishing nor destroyed, and returns an empty string when neither is
        // available.
        var context: Context? = appContext
        if (context == null) {
            val reference = ActivityHolder.activityRef
            context = if (reference != null) {
                val activity = reference.get()
                if (activity == null || activity.isFinishing || activity.isDestroyed) null else activity
            } else {
                null
            }
            if (context == null) return ""
        }
        // The string is read through the context returned by Localization.wrap, not from the raw
        // context.
        return Localization.wrap(context).getString(resId)
    }

    fun shouldShowLyrics(context: Context, showHidden: Boolean): Boolean {
        // Order matters. Inactive, suppressed, or idle with hideWhenIdle on always hide. Vehicle
        // media and the lyric paused state always show, the first for its message and the second
        // for the loading text. Any other case needs showHidden, some lines, or an overlay that is
        // already up.
        if (!active.get()) return false
        if (isSuppressed()) return false
        if (LyricSettings.hideWhenIdle(context) && !playing) return false
        if (mediaSource == PlaybackSource.VehicleMedia) return true
        if (paused) return true
        return showHidden || lyricLines.lines.isNotEmpty() || overlay.isShowing()
    }

    fun scheduleRefresh(context: Context?) {
        // Only a non-null context replaces appContext; render passes null to reuse the stored one.
        if (context != null) appContext = context.applicationContext
        // Removing before posting keeps at most one startRunnable queued, however often refreshes
        // are requested.
        handler.removeCallbacks(startRunnable)
        handler.post(startRunnable)
    }

    // Duration is bucketed in 2s steps so small duration changes keep the same key.
    fun buildFetchKey(durationMs: Long, title: String, artist: String, songId: String): String {
        // With 2 s buckets, 215000 ms and 215900 ms both give 107 while 213999 ms gives 106.
        // Anything under 3000 ms becomes 0. An untagged key looks like "title|artist|107|yrc6",
        // and a non-blank song id adds one more part before the suffix.
        val bucket = if (durationMs >= 3000L) durationMs / 2000L else 0L
        val id = songId.trim().lowercase(Locale.ROOT)
        return if (id.length > 0) {
            title.lowercase(Locale.ROOT) + "|" + artist.lowercase(Locale.ROOT) + "|" + bucket + "|" + id + "|yrc6"
        } else {
            title.lowercase(Locale.ROOT) + "|" + artist.lowercase(Locale.ROOT) + "|" + bucket + "|yrc6"
        }
    }

    fun canScroll(): Boolean {
        // Same conditions as a live session, plus playing, at least one line and no lyric pause;
        // scrollRunnable re-checks this on every tick.
        return active.get() && playing && lyricLines.lines.isNotEmpty() && !paused && !isSuppressed() &&
            mediaSource != PlaybackSource.VehicleMedia
    }

    fun cancelFetch() {
        // A new session id makes any in-flight fetch stop at its next check and makes its posted
        // actions no-ops.
        sessionId.incrementAndGet()
        pendingTask?.cancel(true)
        pendingTask = null
        // With no lines the key is dropped and the lyric pause is set, so render shows the loading
        // text; with lines already present they stay visible.
        if (lyricLines.lines.isEmpty()) {
            currentKey = ""
            setPaused(true)
        } else {
            setPaused(false)
        }
    }

    fun cancelDelayedRefresh() {
        handler.removeCallbacks(delayedRunnable)
    }

    fun resolveSongId(context: Context): String? {
        // Tries, in order, the id from SessionState, the media id from the active controller, and
        // the id held by MediaControllers. The last is accepted only for a package matched by
        // isKuwoPackage and gets a "kw_" prefix, for example 12345 becomes "kw_12345".
        if (mediaSource != PlaybackSource.ThirdParty) return null
        val sessionSongId = synchronized(SessionState.lock) {
            SessionState.songId?.trim()?.takeIf { it.length > 0 }
        }
        if (sessionSongId != null) return sessionSongId
        val mediaId = resolveMediaId(context)
        if (mediaId != null) return mediaId
        val source = resolveSourcePackage()
        if (!MusicAppRegistry.isKuwoPackage(source)) return null
        var kuwoId = MediaControllers.kuwoSongId
        if (kuwoId > 0L) {
            val kuwoPackage = MediaControllers.kuwoPackage
            // An id recorded for a different package, outside the same package family, is dropped
            // so it cannot label another app's song.
            if (source != null && !source.isBlank() && kuwoPackage != null && !kuwoPackage.isBlank() &&
                kuwoPackage != source && !MusicAppRegistry.samePackageFamily(source, kuwoPackage)
            ) {
                kuwoId = 0L
            }
        } else {
            // Zero or negative ids count as absent.
            kuwoId = 0L
        }
        return if (kuwoId > 0L) "kw_$kuwoId" else null
    }

    fun resolveMediaId(context: Context): String? {
        // Only third-party sources have a controller to ask; a blank or whitespace-only id is
        // treated as missing.
        if (mediaSource != PlaybackSource.ThirdParty) return null
        val metadata = MediaControllers.activeController(context)?.metadata ?: return null
        metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.trim()?.takeIf { it.length > 0 }?.let { return it }
        return metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.trim()?.takeIf { it.length > 0 }
    }

    fun resolveSourcePackage(): String? {
        // Lookup order: SessionState after a refresh, the last snapshot's metadata, the stored
        // last media package, then MediaControllers.fallbackPackage. The first non-blank answer
        // wins.
        if (mediaSource != PlaybackSource.ThirdParty) return null
        val sessionPackage = synchronized(SessionState.lock) {
            SessionState.refresh()
            SessionState.packageName
        }
        sessionPackage?.trim()?.takeIf { it.length > 0 }?.let { return it }
        lastSnapshot?.metadata?.packageName?.trim()?.takeIf { it.length > 0 }?.let { return it }
        val context = appContext ?: return null
        val stored = LastMediaPackage.read(context)
        if (stored != null) {
            var result: String? = null
            if (!stored.isBlank()) {
                val trimmed = stored.trim()
                // The stored value is skipped when it equals either of these two marker names, so
                // they fall through to the fallback.
                if (trimmed != "__vehicle_multimedia__" && trimmed != "com.fenvevia.mediacenter") {
                    result = stored
                }
            }
            if (result != null) return result
        }
        return MediaControllers.fallbackPackage(context)
    }

    fun computePlaying(snapshot: MediaSnapshot): Boolean {
        // A snapshot labelled vehicle media that resolveMediaSource re-labels as third party takes
        // its playing state from the metadata flag rather than from the snapshot flag.
        if (snapshot.source == PlaybackSource.VehicleMedia && resolveMediaSource(snapshot) == PlaybackSource.ThirdParty) {
            return snapshot.metadata.isPlaying == true
        }
        return snapshot.playing
    }

    /**
     * Runs on the executor. The local-player path takes lyrics from the local music cache. Other
     * sources try a lyric file next to the media, then the disk cache, then the online fetch. Each
     * stage re-checks the session before touching shared state, and all view work goes through
     * postIfCurrent. Even when nothing is found the document is replaced with an empty one and the
     * title is recorded as missing.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun fetchLyrics(
        session: Long,
        durationHint: Long,
        context: Context,
        expectedKey: String,
        title: String,
        artist: String,
        rawTitle: String,
    ) {
        if (mediaSource == PlaybackSource.VehicleMedia) return
        // Progress is refreshed before it is read so the duration used for the key is as fresh as
        // the player reports it.
        LyricSupport.refreshProgress(context, mediaSource)
        if (sessionId.get() == session && mediaSource != PlaybackSource.VehicleMedia) {
            val progress = LyricSupport.readProgress(context, mediaSource)
            // A positive reported duration wins over the hint captured when the fetch was queued.
            val duration = progress?.durationMs?.takeIf { it > 0L } ?: durationHint
            if (!isSessionCurrent(session)) return
            if (duration > 0L) durationMs = duration
            // Songs from the local player are looked up by track, not by title, and this branch
            // always returns.
            val local = MediaControllers.isLocalPlayer(context, resolveSourcePackage())
            if (local) {
                if (isSessionCurrent(session)) {
                    // Fallback chain for the track: the playing track, the controller's current
                    // track, the track stored under the last track key, and finally the saved
                    // resume track, which is used only when remember_position is true (its
                    // default).
                    var song = LocalMusicUtils.playingTrack()
                    if (song == null) {
                        song = PlaybackController.state.currentTrack()
                        if (song == null) {
                            val lastId = PlaybackController.state.lastTrackKey.takeIf { !it.isBlank() }
                            song = if (lastId != null) LocalMusicState.findTrack(lastId) else null
                            if (song == null) {
                                val saved = if (!context.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                                        .getBoolean("remember_position", true)
                                ) {
                                    null
                                } else {
                                    LikedTracksStore.loadResume(context)
                                }
                                song = saved?.toTrack()
                            }
                        }
                    }
                    val found = song
                    // Without a track there is nothing to look up: the lines are emptied, the
                    // title (or a built-in placeholder when blank) is recorded as missing, and
                    // resetTask is posted.
                    if (found == null) {
                        if (isSessionCurrent(session)) {
                            setLines(LyricDocument(emptyList()))
                            var name = title.trim()
                            if (name.isBlank()) name = "\u672a\u77e5\u6b4c\u66f2"
                            if (LyricSupport.lastMissingTitle != name) {
                                LyricSupport.lastMissingTitle = name
                            }
                            postIfCurrent(session, ActionTask.resetTask)
                        }
                    } else {
                        val songId = found.key
                        // Cache miss: the lyric is loaded directly, and any exception becomes an
                        // ERROR result for the same song key instead of escaping the executor.
                        var entry = LyricsCache.getCachedLyric(songId)
                        if (entry == null) {
                            val applicationContext = context.applicationContext
                            val generation = LyricsCache.generation
                            val before = generation.get()
                            entry = runCatching { LyricsCache.loadLyric(applicationContext, found) }
                                .getOrElse { LoadResult(songId, app.localmusic.LyricStatus.ERROR) }
                            // The cache was cleared while loading: look again and only store a fresh result.
                            if (generation.get() != before) {
                                // The cache generation moved during the load, so the cache is read
                                // again. A second load is stored only if the generation stayed the
                                // same for its whole duration.
                                entry = LyricsCache.getCachedLyric(songId)
                                if (entry == null) {
                                    val beforeRetry = generation.get()
                                    entry = runCatching { LyricsCache.loadLyric(applicationContext, found) }
                                        .getOrElse { LoadResult(songId, app.localmusic.LyricStatus.ERROR) }
                                    if (generation.get() == beforeRetry) {
                                        LyricsCache.updateState(entry, false)
                                    }
                                }
                            } else {
                                LyricsCache.updateState(entry, false)
                            }
                        }
                        if (isSessionCurrent(session)) {
                            // The player may have moved on while loading; if the current track has
                            // another key that LocalMusicState.matchesKey does not accept, the
                            // result is dropped.
                            var current = LocalMusicUtils.playingTrack()
                            if (current == null) {
                                current = PlaybackController.state.currentTrack()
                                if (current == null) {
                                    val lastId = PlaybackController.state.lastTrackKey.takeIf { !it.isBlank() }
                                    current = if (lastId != null) LocalMusicState.findTrack(lastId) else null
                                }
                            }
                            if (current != null && current.key != songId) {
                                if (!LocalMusicState.matchesKey(current, songId)) return
                            }
                            // An empty result still replaces the lines, and the title is then
                            // recorded as missing before hideTask is posted.
                            setLines(LyricDocument(entry.lines))
                            if (entry.lines.isNotEmpty()) {
                                val name = title.trim()
                                // The missing-title record is cleared only when it names this
                                // title.
                                if (LyricSupport.lastMissingTitle == name) LyricSupport.lastMissingTitle = ""
                                postIfCurrent(session, ActionTask.resetTaskAlt)
                            } else {
                                var name = title.trim()
                                if (name.isBlank()) name = "\u672a\u77e5\u6b4c\u66f2"
                                if (LyricSupport.lastMissingTitle != name) {
                                    LyricSupport.lastMissingTitle = name
                                }
                                postIfCurrent(session, ActionTask.hideTask)
                            }
                        }
                    }
                }
                return
            }
            // The key is rebuilt with the fresh duration and no song id. When it differs from the
            // key updateLyricLine stored, currentKey is moved to it so the next comparison there
            // finds a match.
            val key = buildFetchKey(duration, title, artist, "")
            if (key != expectedKey) currentKey = key
            if (LyricSettings.isLocalLyricsEnabled(context)) {
                // Only third-party controllers give a media URI, taken from the metadata URI or
                // else from the description's URI; other sources search without one.
                val mediaUri: String? = if (mediaSource == PlaybackSource.ThirdParty) {
                    val metadata = MediaControllers.activeController(context)?.metadata
                    if (metadata != null) {
                        metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_URI)?.trim()?.takeIf { it.length > 0 }
                            ?: metadata.description?.mediaUri?.toString()?.trim()?.takeIf { it.length > 0 }
                    } else {
                        null
                    }
                } else {
                    null
                }
                val text = findLyricFile(context, mediaUri, title, artist, rawTitle, null)
                if (text != null) {
                    // A local lyric file counts only when it parses to at least one line;
                    // otherwise the cache and online steps still run.
                    val parsed = LyricParser.parse(text, "", "", title, artist)
                    if (parsed.lines.isNotEmpty()) {
                        if (!isSessionCurrent(session)) return
                        setLines(parsed)
                        val name = title.trim()
                        if (LyricSupport.lastMissingTitle == name) LyricSupport.lastMissingTitle = ""
                        postIfCurrent(session, ActionTask.hideTaskAlt)
                        return
                    }
                }
            }
            var attempt = 0
            var skipCache = false
            // The attempt limit of 1 gives one cache-or-online round. The continue after a bad
            // cache entry does not count as an attempt, so that round repeats with the cache
            // skipped.
            while (attempt < 1 && isSessionCurrent(session)) {
                val cached = if (skipCache) null else LyricSupport.readCachedLyrics(context, key)
                val result: FetchResult?
                if (cached != null) {
                    val source = LyricSource(cached.lyric, cached.translation, cached.romanization)
                    val parsed = LyricParser.parse(cached.lyric, cached.translation, cached.romanization, title, artist)
                    // Cached text that parses to nothing yields a null result, which sends the
                    // loop to the delete-and-refetch step below.
                    result = if (parsed.lines.isEmpty()) null else FetchResult(source, parsed)
                } else {
                    result = runCatching {
                        // Any failure of the online fetch is logged and treated as no result.
                        LyricSupport.fetchOnline(duration, context, resolveSourcePackage(), resolveMediaId(context), title, artist)
                    }.getOrElse { error ->
                        LyricSupport.logFetchFailure(title, error)
                        null
                    }
                }
                if (result != null) {
                    // Only freshly fetched lyrics are written back, so a cache hit is never
                    // rewritten.
                    if (cached == null) {
                        val source = result.source
                        LyricSupport.writeCachedLyrics(context, key, source.lyric, source.translation, source.romanization)
                    }
                    // This check compares only the session id and the source, not the suppression
                    // flags; the posted task still goes through postIfCurrent.
                    if (sessionId.get() == session && mediaSource != PlaybackSource.VehicleMedia) {
                        setLines(result.lyrics)
                        val name = title.trim()
                        if (LyricSupport.lastMissingTitle == name) LyricSupport.lastMissingTitle = ""
                        postIfCurrent(session, ActionTask.restoreTask)
                    }
                    return
                }
                if (cached != null) {
                    // A cached entry that no longer parses is dropped and fetched again.
                    try {
                        LyricSupport.cacheFile(context, key).delete()
                    } catch (e: Throwable) {
                    }
                    skipCache = true
                    continue
                }
                attempt++
                if (attempt < 1) {
                    val now = SystemClock.elapsedRealtime()
                    val deadline = 3000L.coerceAtLeast(0L) + now
                    while (true) {
                        var keepGoing = false
                        if (isSessionCurrent(session) && !Thread.currentThread().isInterrupted) {
                            val remaining = deadline - SystemClock.elapsedRealtime()
                            if (remaining <= 0L) {
                                keepGoing = true
                            } else {
                                try {
                                    Thread.sleep(remaining.coerceAtMost(200L))
                                    continue
                                } catch (e: InterruptedException) {
                                    Thread.currentThread().interrupt()
                                    keepGoing = false
                                }
                            }
                        } else {
                            keepGoing = isSessionCurrent(session)
                        }
                        if (!keepGoing) return
                        break
                    }
                }
            }
            // Nothing was found. An interrupted or stale fetch leaves the state alone, otherwise
            // the lines are emptied, the title is recorded as missing and restoreTaskAlt is
            // posted.
            if (!isSessionCurrent(session)) return
            if (Thread.currentThread().isInterrupted) return
            setLines(LyricDocument(emptyList()))
            var name = title.trim()
            if (name.isBlank()) name = "\u672a\u77e5\u6b4c\u66f2"
            if (LyricSupport.lastMissingTitle != name) {
                LyricSupport.lastMissingTitle = name
            }
            postIfCurrent(session, ActionTask.restoreTaskAlt)
        }
    }

    fun clearState() {
        // Drops everything tied to the current song but keeps mediaSource and the package in
        // lastArtistKey. It also sets the lyric pause so render shows the loading text until new
        // lines arrive.
        sessionId.incrementAndGet()
        pendingTask?.cancel(true)
        pendingTask = null
        currentTitle = ""
        currentArtist = ""
        currentSourceId = ""
        lastLyricsKey = ""
        durationMs = 0L
        positionMs = 0L
        stablePositionMs = 0L
        positionTimestamp = 0L
        currentKey = ""
        setLines(LyricDocument(emptyList()))
        setPaused(true)
        cancelDelayedRefresh()
        vehicleSwitching = false
        KuwoProgressPoller.stop()
        synchronized(LyricSupport.lock) {
            LyricSupport.basePositionMs = -1L
            LyricSupport.baseDurationMs = 0L
            LyricSupport.anchorTime = 0L
            LyricSupport.anchored = false
            LyricSupport.playbackSpeed = 1.0f
            LyricSupport.lastSyncTime = 0L
            LyricSupport.controller = null
            LyricSupport.sessionPositionMs = 0L
            LyricSupport.sessionSyncTime = 0L
        }
    }

    fun isSuppressed(): Boolean = hidden || suspended

    fun notifyListeners() {
        // The status is derived fresh on each call. Inactive comes first, then Ready when lines
        // exist. NoSong or NotFound applies when no lyric pause is set and no fetch is running,
        // split by whether a title is known. Otherwise Loading. Example: a title, no lines, paused
        // false and a finished task gives NotFound.
        val registered = listeners
        if (registered.isEmpty()) return
        val task = pendingTask
        val fetching = task != null && !task.isDone
        val status = if (!active.get()) {
            LyricStatus.Inactive
        } else if (lyricLines.lines.isNotEmpty()) {
            LyricStatus.Ready
        } else if (!paused && !fetching) {
            if (currentTitle.isBlank()) LyricStatus.NoSong else LyricStatus.NotFound
        } else {
            LyricStatus.Loading
        }
        val title = currentTitle
        val artist = currentArtist
        val lines = lyricLines.lines
        for (listener in registered) {
            // An exception from one listener is caught so the remaining listeners still get the
            // update.
            try {
                listener.onLyricsChanged(status, title, artist, lines)
            } catch (e: Throwable) {
            }
        }
    }

    fun postIfCurrent(session: Long, action: () -> Unit) {
        // The session is checked when the action runs on the main thread, not when it is posted,
        // so actions from a fetch cancelled in between never run.
        handler.post { if (isSessionCurrent(session)) action() }
    }

    fun refresh() {
        render(false)
    }

    fun resetRetry() {
        // Restarts the retry budget and removes any scheduled retry; the vehicle switch flag is
        // cleared only while the source is still vehicle media.
        retryCount = 0
        retryExhausted = false
        handler.removeCallbacks(retryRunnable)
        if (vehicleSwitching && mediaSource == PlaybackSource.VehicleMedia) {
            vehicleSwitching = false
        }
    }

    fun resolveMediaSource(snapshot: MediaSnapshot): PlaybackSource {
        // Example cases: a third-party snapshot stays third party. A vehicle snapshot not playing
        // itself but with metadata isPlaying true becomes ThirdParty. Any other vehicle snapshot
        // stays VehicleMedia.
        val source = snapshot.source
        if (source != PlaybackSource.VehicleMedia) return source
        val infoPlaying = snapshot.metadata.isPlaying == true
        return if (!snapshot.playing && infoPlaying) PlaybackSource.ThirdParty else PlaybackSource.VehicleMedia
    }

    @JvmName("changePaused")
    fun setPaused(paused: Boolean) {
        // Listeners are notified only on a real change, so repeated calls with the same value cost
        // nothing.
        if (this.paused == paused) return
        this.paused = paused
        notifyListeners()
    }

    fun setOverlayVisible(visible: Boolean) {
        overlay.setVisible(visible)
    }

    fun setLines(lines: LyricDocument) {
        lyricLines = lines
        // hasLyrics is updated and lastLineReached is cleared for an empty document before
        // listeners run, so they see consistent state.
        hasLyrics = lines.hasLyrics()
        if (lines.lines.isEmpty()) {
            lastLineReached = false
        }
        notifyListeners()
    }

    fun showMessage(message: String) {
        // When lyrics should not show, the message is not drawn and a visible overlay is hidden. A
        // null appContext skips that check and also skips forcing visibility.
        val context = appContext
        if (context != null && !shouldShowLyrics(context, false)) {
            if (overlay.isShowing()) setOverlayVisible(false)
            return
        }
        if (context != null) setOverlayVisible(true)
        val view = overlay
        // Clearing the overlay's highlight, document, progress and gap state makes the next render
        // treat the lines as new and rebuild the rows.
        view.lineContainer?.animate()?.cancel()
        view.messageView?.visibility = View.VISIBLE
        view.messageView?.text = message
        view.lyricColumn?.visibility = View.GONE
        view.stopAnimations()
        view.highlightedIndex = Int.MIN_VALUE
        view.highlightedInGap = false
        view.renderedLines = null
        view.renderedDocument = null
        view.lineProgress = null
        view.lastPositionMs = 0L
        view.nextIndex = -1
        view.currentIndex = -1
        view.anchorIndex = 0
        view.gapStartMs = 0L
        view.gapLengthMs = 0L
        view.pendingScroll = 0
        val container = view.lineContainer
        if (container != null) {
            // The loading placeholder row is removed from the line container and its indicator
            // reference dropped before the final indicator update.
            val placeholder = LyricOverlay.findPlaceholder(container)
            if (placeholder != null) container.removeView(placeholder)
            view.loadingIndicator = null
        }
        view.loadingIndicator?.applyState(false, DotsDefaults.hidden, 1.0f, 0)
    }

    fun start(context: Context) {
        // The application context is stored even when lyrics are disabled, so later calls can
        // still use it.
        val applicationContext = context.applicationContext
        appContext = applicationContext
        if (!LyricSettings.isEnabled(applicationContext)) return
        // A second start while already active behaves like resume.
        if (!active.compareAndSet(false, true)) {
            resume(context)
            return
        }
        // The monitor is initialized and enabled before the callback is registered, then the first
        // attach is posted and the poller and scroll loop are started.
        MediaSessionMonitor.init(applicationContext)
        MediaSessionMonitor.setEnabled(true)
        MediaSessionMonitor.register(connectionCallback, MediaConsumer.Lyrics)
        resetRetry()
        scheduleRefresh(context)
        startProgressThread(applicationContext)
        scheduleScroll()
    }

    fun attachOverlay(context: Context, force: Boolean) {
        // Decides whether to show, prepares the chosen display mode, attaches, and then either
        // retries or draws. Every failure to attach ends in scheduleRetry; a success resets the
        // retry state.
        if (!active.get()) return
        // When nothing should show, pending retries are dropped and their count reset so a later
        // attach starts with the full budget.
        if (!shouldShowLyrics(context, force)) {
            handler.removeCallbacks(retryRunnable)
            retryCount = 0
            if (overlay.isShowing()) setOverlayVisible(false)
            return
        }
        LyricSettings.reload(context)
        val mode = LyricSettings.displayMode(context)
        when (mode) {
            // Switching to window mode detaches an embedded view; switching to desktop mode
            // detaches a floating window. Only window mode gets a tap action.
            LyricDisplayMode.Window -> {
                val view = overlay
                if (view.embedded) view.detach()
                view.tapAction = OverlayTapAction(context, 4)
            }
            LyricDisplayMode.Desktop -> {
                val view = overlay
                if (view.isShowing() && !view.embedded) view.detach()
                view.tapAction = null
            }
        }
        var attached = false
        when (mode) {
            LyricDisplayMode.Desktop -> {
                val reference = ActivityHolder.activityRef
                // Embedding needs an activity that is neither finishing nor destroyed; without one
                // the attach is retried later.
                val activity = reference?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
                if (activity == null) {
                    val now = SystemClock.elapsedRealtime()
                    // Records the "slot" key and its time at most once every 8000 ms while the key
                    // stays the same.
                    if ("slot" != LyricSupport.lastLogKey || now - LyricSupport.lastLogTime >= 8000L) {
                        LyricSupport.lastLogKey = "slot"
                        LyricSupport.lastLogTime = now
                    }
                    scheduleRetry()
                    return
                }
                val view = overlay
                view.context = activity.applicationContext
                // A leftover floating window is detached before embedding.
                if (!view.embedded && view.contentView != null) view.detach()
                // Host slot looked up by resource id in the activity; when it is missing, attached
                // stays false and the attach is retried.
                val group: ViewGroup? = activity.findViewById(2131296720)
                if (group != null) {
                    if (view.embedded && view.contentView?.parent == group) {
                        // Already embedded in this slot: only refresh layout and style.
                        val generation = view.attachGeneration + 1
                        // Each attach bumps attachGeneration and hands it to the layout task, so a
                        // task posted for an older attach can be told apart from the current one.
                        view.attachGeneration = generation
                        LyricOverlay.prepareHost(activity, group)
                        // Any layout task still queued on the group is removed before the new one
                        // is posted.
                        view.layoutTask?.let { group.removeCallbacks(it) }
                        val task = DesktopLayoutTask(generation, view, activity, group, 6)
                        view.layoutTask = task
                        group.post(task)
                        view.applyGeneration(generation)
                        (view.lyricColumn as? LyricFadeColumn)?.setEdgeFraction(0.24f)
                        view.applyStyle(activity)
                        group.visibility = View.VISIBLE
                        view.contentView?.visibility = View.VISIBLE
                        attached = true
                    } else {
                        if (view.contentView != null) view.detach()
                        val generation = view.attachGeneration + 1
                        view.attachGeneration = generation
                        LyricOverlay.prepareHost(activity, group)
                        view.layoutTask?.let { group.removeCallbacks(it) }
                        val task = DesktopLayoutTask(generation, view, activity, group, 6)
                        view.layoutTask = task
                        group.post(task)
                        // The layout is inflated against the group without attaching; it is added
                        // only after every window-only control has been hidden and unhooked.
                        val root = LayoutInflater.from(activity).inflate(2131493116, group, false)
                        view.bindViews(root)
                        root.setPadding(0, 0, 0, 0)
                        view.closeButton?.visibility = View.GONE
                        view.closeButton?.setOnClickListener(null)
                        view.modeButton?.visibility = View.GONE
                        view.modeButton?.setOnClickListener(null)
                        try {
                            // A hint popup left from window mode is dismissed, ignoring any error,
                            // and then forgotten.
                            LyricSupport.hintPopup?.dismiss()
                        } catch (e: Throwable) {
                        }
                        LyricSupport.hintPopup = null
                        view.optionsButton?.visibility = View.GONE
                        view.optionsButton?.setOnClickListener(null)
                        view.resizeHandle?.visibility = View.GONE
                        view.resizeHandle?.setOnTouchListener(null)
                        view.seekContainer?.visibility = View.GONE
                        view.seekBar?.setOnSeekBarChangeListener(null)
                        view.seekBar?.setOnTouchListener(null)
                        view.buttonFader.clear()
                        view.panel?.setOnTouchListener(null)
                        view.panel?.setOnGenericMotionListener(null)
                        view.panel?.isClickable = false
                        view.panel?.isFocusable = false
                        (view.panel as? ViewGroup)?.clipToPadding = false
                        (view.panel as? ViewGroup)?.clipChildren = false
                        root.isClickable = false
                        root.isFocusable = false
                        view.messageView?.isClickable = false
                        view.messageView?.isFocusable = false
                        view.headerView?.isClickable = false
                        view.headerView?.isFocusable = false
                        view.lyricColumn?.isClickable = false
                        view.lyricColumn?.isFocusable = false
                        (view.lyricColumn as? LyricFadeColumn)?.setEdgeFraction(0.24f)
                        view.applyGeneration(generation)
                        view.hostGroup = group
                        view.embedded = true
                        view.applyStyle(activity)
                        view.applyTheme(activity, root)
                        // The slot's previous children are removed, so the lyric view fills the
                        // slot alone with match-parent size.
                        group.removeAllViews()
                        group.addView(root, FrameLayout.LayoutParams(-1, -1))
                        group.visibility = View.VISIBLE
                        view.contentView = root
                        // Embedded mode has no window manager or window layout params; those
                        // fields are set only in window mode.
                        view.windowManager = null
                        view.layoutParams = null
                        attached = true
                    }
                }
            }
            LyricDisplayMode.Window -> {
                val view = overlay
                val applicationContext = context.applicationContext
                view.context = applicationContext
                if (view.embedded) view.detach()
                // A window that is already showing is only restyled, expanded and made visible
                // again.
                if (view.isShowing()) {
                    view.applyStyle(applicationContext)
                    view.collapsed = false
                    val root = view.contentView
                    if (root != null && root.visibility != View.VISIBLE) {
                        root.visibility = View.VISIBLE
                    }
                    attached = true
                } else {
                    view.collapsed = false
                    val oldRoot = view.contentView
                    if (oldRoot != null) {
                        // A stale root is removed from its window manager, ignoring failures,
                        // before its views are released.
                        try {
                            view.windowManager?.removeView(oldRoot)
                        } catch (e: Throwable) {
                        }
                        view.releaseViews()
                    }
                    // Without overlay permission nothing is inflated and attached stays false,
                    // which leads to the permission hint and a retry.
                    if (Settings.canDrawOverlays(applicationContext)) {
                        val manager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        view.windowManager = manager
                        val root = LayoutInflater.from(Localization.wrap(applicationContext)).inflate(2131493116, null)
                        view.bindViews(root)
                        val seekBar = view.seekBar
                        if (seekBar != null) {
                            val seekContainer = view.seekContainer
                            if (seekContainer != null) {
                                seekContainer.visibility = View.VISIBLE
                                ActivityHolder.styleSeekBar(seekBar)
                                view.updateSeekBar(applicationContext)
                                seekBar.setOnTouchListener(WindowDragListener(1, view))
                                seekBar.setOnSeekBarChangeListener(LocalMusicSeekListener(1, view))
                            }
                        }
                        view.applyStyle(applicationContext)
                        view.applyTheme(applicationContext, root)
                        view.lyricColumn?.isClickable = false
                        view.lyricColumn?.isFocusable = false
                        // The generation is incremented before it is applied, unlike desktop mode,
                        // which passes the incremented value separately.
                        view.applyGeneration(++view.attachGeneration)
                        view.panel?.setOnTouchListener(WindowDragListener(2, view))
                        view.panel?.setOnGenericMotionListener(OverlayMotionListener())
                        view.closeButton?.setOnClickListener(ButtonClickListener2(5, view))
                        view.modeButton?.setOnClickListener(PopupClickListener(view, applicationContext))
                        view.optionsButton?.setOnClickListener(PopupClickListener(applicationContext, view, 0))
                        view.resizeHandle?.setOnTouchListener(WindowDragListener(0, view))
                        val buttons = arrayOf(view.closeButton, view.modeButton, view.optionsButton, view.resizeHandle, view.seekContainer)
                        val fader = view.buttonFader
                        fader.register(buttons)
                        view.updateButtons(applicationContext)
                        // The default size is clamped first, then the saved position, whose
                        // defaults are 0 and 120, is clamped to fit that size.
                        val defaultSize = LyricOverlay.defaultSize(applicationContext)
                        val size = LyricSupport.clampOverlaySize(defaultSize.first, applicationContext, defaultSize.second)
                        val width = size.first
                        val height = size.second
                        val prefs = applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        val savedX = prefs.getFloat("lyric_window_x", 0.0f).toInt()
                        val savedY = prefs.getFloat("lyric_window_y", 120.0f).toInt()
                        val position = LyricOverlay.clampPosition(applicationContext, savedX, savedY, width, height)
                        val x = position.first
                        val y = position.second
                        // A clamped position that differs from the saved one is written back so
                        // the next attach starts from it.
                        if (x != savedX || y != savedY) {
                            LyricOverlay.savePosition(x, applicationContext, y)
                        }
                        val params = WindowManager.LayoutParams(width, height, 2038, 776, -3)
                        params.gravity = 8388659
                        params.x = x
                        params.y = y
                        OverlayWindows.applyDisplay(applicationContext, params)
                        try {
                            // If addView throws, the button fader and bound views are cleared and
                            // attached stays false, so a retry follows.
                            manager.addView(root, params)
                            view.contentView = root
                            view.layoutParams = params
                            view.updateButtons(applicationContext)
                            view.applyLock(applicationContext)
                            root.post(OverlayLayoutTask(view, root, applicationContext, 2))
                            attached = true
                        } catch (e: Throwable) {
                            fader.clear()
                            view.releaseViews()
                        }
                    }
                }
            }
        }
        if (!attached) {
            // Desktop failures only record the throttled log key; window failures show the overlay
            // permission hint with the current permission state.
            if (mode == LyricDisplayMode.Desktop) {
                val now = SystemClock.elapsedRealtime()
                if ("slot" != LyricSupport.lastLogKey || now - LyricSupport.lastLogTime >= 8000L) {
                    LyricSupport.lastLogKey = "slot"
                    LyricSupport.lastLogTime = now
                }
            } else {
                LyricSupport.showOverlayPermissionHint(Settings.canDrawOverlays(context), false)
            }
            scheduleRetry()
            return
        }
        // A successful attach resets the retry budget. Vehicle media then gets its fixed message,
        // and everything else gets a forced render.
        retryCount = 0
        retryExhausted = false
        handler.removeCallbacks(retryRunnable)
        if (mediaSource == PlaybackSource.VehicleMedia) {
            showMessage(loadString(2131821171))
            return
        }
        render(true)
    }

    fun updateLyricLine(snapshot: MediaSnapshot) {
        // Entry point for every snapshot. Suppressed snapshots only update the playing flag.
        // Vehicle media shows a message. A matching song takes a fast path that only refreshes
        // position and play state. Anything else goes through identity resolution, possibly ending
        // in a new fetch.
        val context = appContext ?: return
        lastSnapshot = snapshot
        if (isSuppressed()) {
            playing = computePlaying(snapshot)
            return
        }
        val previousSource = mediaSource
        val source = resolveMediaSource(snapshot)
        mediaSource = source
        // Any change of source clears song state; the first snapshot after reset, with mediaSource
        // null, does not count as a change.
        if (previousSource != null && previousSource != source) {
            clearState()
        }
        if (source == PlaybackSource.VehicleMedia) {
            playing = computePlaying(snapshot)
            if (!shouldShowLyrics(context, false)) {
                if (overlay.isShowing()) setOverlayVisible(false)
            } else if (vehicleSwitching) {
                if (overlay.isShowing()) setOverlayVisible(true)
            } else {
                // First vehicle snapshot of a switch: invalidates fetches, empties all song and
                // position state, sets the lyric pause and posts an attach that will show the
                // vehicle message.
                vehicleSwitching = true
                sessionId.incrementAndGet()
                pendingTask?.cancel(true)
                pendingTask = null
                cancelDelayedRefresh()
                setLines(LyricDocument(emptyList()))
                currentKey = ""
                lastLyricsKey = ""
                currentTitle = ""
                currentArtist = ""
                currentSourceId = ""
                lastArtistKey = ""
                positionMs = 0L
                stablePositionMs = 0L
                durationMs = 0L
                positionTimestamp = 0L
                setPaused(true)
                KuwoProgressPoller.stop()
                synchronized(LyricSupport.lock) {
                    LyricSupport.basePositionMs = -1L
                    LyricSupport.baseDurationMs = 0L
                    LyricSupport.anchorTime = 0L
                    LyricSupport.anchored = false
                    LyricSupport.playbackSpeed = 1.0f
                    LyricSupport.lastSyncTime = 0L
                    LyricSupport.controller = null
                    LyricSupport.sessionPositionMs = 0L
                    LyricSupport.sessionSyncTime = 0L
                }
                handler.post { attachOverlay(context, false) }
            }
            return
        }
        // Same song still playing: only update the position and play state.
        run fastPath@{
            // The fast path applies only to a third-party source that already has lyrics, a fetch
            // key and a title.
            if (mediaSource == PlaybackSource.ThirdParty && currentKey.length != 0 &&
                lyricLines.lines.isNotEmpty() && !currentTitle.isBlank()
            ) {
                val rawTitle = snapshot.metadata.title ?: ""
                if (!rawTitle.isBlank()) {
                    val pkg = snapshot.metadata.packageName
                    // The snapshot's package must match the last package seen, or none must be
                    // recorded yet.
                    if (pkg != null && !pkg.isBlank() && (lastArtistKey.isBlank() || lastArtistKey == pkg)) {
                        val trimmedTitle = rawTitle.trim()
                        val withoutExtension = audioExtensionRegex.replace(trimmedTitle, "")
                        val cleanedTitle = trackNumberRegex.replace(withoutExtension, "").trim()
                        val rawArtist = snapshot.metadata.artist
                        val normalized = LyricSupport.normalizeMetadata(pkg, cleanedTitle, (rawArtist ?: "").trim())
                        // Titles must match. Artists must match too, unless either side is blank,
                        // which covers players that send the artist late.
                        if (LyricSupport.isSameTitle(currentTitle, normalized.first) &&
                            (currentArtist.isBlank() || normalized.second.isBlank() ||
                                LyricSupport.isSameTitle(currentArtist, normalized.second))
                        ) {
                            val songId = resolveSongId(context)
                            // For a local player a different non-blank song id means a different
                            // track even when titles match.
                            if (MediaControllers.isLocalPlayer(context, pkg)) {
                                val currentId = currentSourceId.trim()
                                val incomingId = songId?.trim() ?: ""
                                if (currentId.length > 0 && incomingId.length > 0 && currentId != incomingId) {
                                    return@fastPath
                                }
                            }
                            val currentNormalized = LyricSupport.normalizeSongId(lastArtistKey, currentSourceId)
                            val incomingNormalized = LyricSupport.normalizeSongId(pkg, songId)
                            // Normalized ids must agree unless either is missing; two present but
                            // different ids leave the fast path.
                            if (currentNormalized.length <= 0 || incomingNormalized.length <= 0 ||
                                currentNormalized == incomingNormalized
                            ) {
                                // sameSong is true only when ids positively match: normalized ids
                                // equal, or a local player reporting the same raw id.
                                val sameSong = currentNormalized.length > 0 && incomingNormalized.length > 0 &&
                                    currentNormalized == incomingNormalized ||
                                    MediaControllers.isLocalPlayer(context, pkg) && !currentSourceId.isBlank() &&
                                    songId != null && !songId.isBlank() && currentSourceId == songId
                                val progress = LyricSupport.readProgress(context, mediaSource)
                                val position: Long? = if (progress != null) {
                                    progress.positionMs
                                } else {
                                    synchronized(SessionState.lock) {
                                        val sessionPosition = SessionState.positionMs
                                        if (sessionPosition < 0L) null else sessionPosition
                                    }
                                }
                                // A position back near the start after a long play means a new song.
                                if (!sameSong && position != null) {
                                    // Example: a reported 1200 ms while positionMs is 95000 leaves
                                    // the fast path, so the full path can treat it as a possible
                                    // new song.
                                    if (position in 0L..3000L && positionMs > 8000L) {
                                        return@fastPath
                                    }
                                }
                                val nowPlaying = computePlaying(snapshot)
                                val playingChanged = playing != nowPlaying
                                playing = nowPlaying
                                val previousPosition = positionMs
                                var seekJumped = false
                                if (position != null) {
                                    val newPosition = position.coerceAtLeast(0L)
                                    // A jump counts only when the scroll loop is not running and
                                    // play state did not change. For example a seek from 30000 to
                                    // 45000 while paused sets it, and the render below is then
                                    // forced.
                                    if (!playingChanged && !canScroll() && abs(newPosition - previousPosition) >= 100L) {
                                        seekJumped = true
                                    }
                                    positionMs = newPosition
                                    if (positionMs > 8000L) {
                                        stablePositionMs = positionMs
                                    }
                                }
                                // Redraw when play state changed, or when the scroll loop is not
                                // keeping up and either scrolling is now possible or a seek
                                // jumped.
                                if (playingChanged || (!scrollScheduled || !canScroll()) && (canScroll() || seekJumped)) {
                                    startProgressThread(context)
                                    handler.post { render(seekJumped) }
                                }
                                // This return leaves updateLyricLine entirely, not just the
                                // fastPath block.
                                return
                            }
                        }
                    }
                }
            }
        }
        // Full path: play state is recomputed before any identity work.
        playing = computePlaying(snapshot)
        when (source) {
            PlaybackSource.VehicleMedia -> Unit
            PlaybackSource.ThirdParty -> {
                val info = snapshot.metadata
                val rawTitle = info.title ?: ""
                var pkg = info.packageName
                if (pkg == null) {
                    pkg = resolveSourcePackage()
                }
                // A different package ends the old song. The poller stops, state is cleared, and
                // position anchors are reset when the stored controller belongs to another
                // package.
                if (!lastArtistKey.isBlank() && pkg != null && !pkg.isBlank() && lastArtistKey != pkg) {
                    KuwoProgressPoller.stop()
                    clearState()
                    val trimmedPackage = pkg.trim()
                    if (trimmedPackage.length != 0) {
                        val controller = LyricSupport.controller
                        if (controller != null && controller.packageName != trimmedPackage) {
                            synchronized(LyricSupport.lock) {
                                LyricSupport.basePositionMs = -1L
                                LyricSupport.baseDurationMs = 0L
                                LyricSupport.anchorTime = 0L
                                LyricSupport.anchored = false
                                LyricSupport.playbackSpeed = 1.0f
                                LyricSupport.lastSyncTime = 0L
                                LyricSupport.controller = null
                                LyricSupport.sessionPositionMs = 0L
                                LyricSupport.sessionSyncTime = 0L
                            }
                        }
                    }
                }
                val previousPackage = lastArtistKey
                if (pkg != null && !pkg.isBlank()) {
                    lastArtistKey = pkg
                }
                val songId = resolveSongId(context)
                val progress = LyricSupport.readProgress(context, mediaSource)
                val progressDuration: Long = progress?.durationMs?.takeIf { it > 0L } ?: 0L
                val progressPosition: Long? = progress?.positionMs
                // Duration comes from the player's progress, then from SessionState, then from the
                // last known value. Position comes from progress, then a non-negative SessionState
                // position, then positionMs.
                val duration: Long = if (progressDuration > 0L) {
                    progressDuration
                } else {
                    val sessionDuration = synchronized(SessionState.lock) { SessionState.durationMs }
                    sessionDuration.takeIf { it > 0L } ?: durationMs
                }
                val position: Long = progressPosition ?: run {
                    val sessionPosition = synchronized(SessionState.lock) {
                        SessionState.positionMs.takeIf { it >= 0L }
                    }
                    sessionPosition ?: positionMs
                }
                if (positionMs > 8000L) {
                    stablePositionMs = positionMs
                }
                // guardedPosition is the larger of the stable and current positions; the checks
                // below treat a value above 8000 ms as a song that had already played for some
                // time.
                val guardedPosition = stablePositionMs.coerceAtLeast(positionMs)
                val trimmedTitle = rawTitle.trim()
                val withoutExtension = audioExtensionRegex.replace(trimmedTitle, "")
                val cleanedTitle = trackNumberRegex.replace(withoutExtension, "").trim()
                val rawArtist = snapshot.metadata.artist
                val normalized = LyricSupport.normalizeMetadata(pkg, cleanedTitle, (rawArtist ?: "").trim())
                var title: String = normalized.first
                var artist: String = normalized.second
                // samePackage is true unless both the previous and the new package are known and
                // differ.
                val samePackage = !(!previousPackage.isBlank() && pkg != null && !pkg.isBlank() && previousPackage != pkg)
                run resolve@{
                    // A generic title from a package with the prefix or substring checked here
                    // never names a song. With no known title the state is cleared and the lyric
                    // pause shown; otherwise the current title and artist are kept.
                    if (TitleChecks.isGenericTitle(rawTitle)) {
                        if (pkg != null && !pkg.isBlank()) {
                            val lowerPackage = pkg.lowercase(Locale.ROOT)
                            if (lowerPackage.startsWith("com.netease.cloudmusic") || lowerPackage.contains("cloudmusic")) {
                                if (currentTitle.isBlank()) {
                                    sessionId.incrementAndGet()
                                    pendingTask?.cancel(true)
                                    pendingTask = null
                                    currentKey = ""
                                    setLines(LyricDocument(emptyList()))
                                    setPaused(true)
                                    handler.post { render(false) }
                                    return
                                }
                                title = currentTitle
                                artist = currentArtist
                                return@resolve
                            }
                        }
                    }
                    // A blank incoming title keeps the current one, along with the current artist
                    // when that is not blank.
                    if (title.isBlank() && !currentTitle.isBlank()) {
                        title = currentTitle
                        val previousArtist = currentArtist
                        artist = if (!previousArtist.isBlank()) previousArtist else artist
                    } else {
                        if (!currentTitle.isBlank()) {
                            val keptTitle = currentTitle
                            val keptArtist = currentArtist
                            val keptDuration = durationMs
                            val keptSongId = currentSourceId
                            if (samePackage && !keptTitle.isBlank()) {
                                // Packages with reliable song ids take this branch, where the old
                                // title is kept only if both normalized ids are present and equal.
                                val reliableIds = LyricSupport.hasReliableSongId(pkg)
                                var incomingId = ""
                                if (reliableIds) {
                                    val currentId = SongIds.normalize(keptSongId) ?: ""
                                    val normalizedIncoming = SongIds.normalize(songId)
                                    if (normalizedIncoming != null) {
                                        incomingId = normalizedIncoming
                                    }
                                    if ((currentId.length <= 0 || incomingId.length <= 0 || currentId == incomingId) &&
                                        (currentId.length != 0 && incomingId.length != 0)
                                    ) {
                                        val titleChanged = !title.isBlank() && !LyricSupport.isSameTitle(keptTitle, title)
                                        val artistChanged = !keptArtist.isBlank() && !artist.isBlank() &&
                                            !LyricSupport.isSameTitle(keptArtist, artist)
                                        if (titleChanged || artistChanged) {
                                            val durationChanged = keptDuration > 0L && duration > 0L &&
                                                abs(keptDuration - duration) > 2000L
                                            // With equal ids, a title or artist change is treated
                                            // as a metadata glitch and the old identity is kept,
                                            // provided the position is not back near the start
                                            // after long play. Both title and artist changing, or
                                            // the title changing with a duration shift over 2000
                                            // ms, counts as a new song. Example: same id, new
                                            // title, same duration, position 40000 keeps the old
                                            // title.
                                            if ((0L > position || position >= 3001L || guardedPosition <= 8000L) &&
                                                ((!titleChanged || !artistChanged) && (!durationChanged || !titleChanged))
                                            ) {
                                                title = currentTitle
                                                artist = currentArtist
                                                return@resolve
                                            }
                                        }
                                    }
                                } else {
                                    val currentId = keptSongId.trim()
                                    val trimmedIncoming = songId?.trim()
                                    if (trimmedIncoming != null) {
                                        incomingId = trimmedIncoming
                                    }
                                    // Without reliable ids the old identity is kept only when both
                                    // raw ids are present and equal, the title changed, and
                                    // neither the artist nor the duration (beyond 2000 ms)
                                    // changed.
                                    if (currentId.length <= 0 || incomingId.length <= 0 || currentId == incomingId) {
                                        val sameId = currentId.length > 0 && incomingId.length > 0 && currentId == incomingId
                                        if (sameId || 0L > position || position >= 3001L || guardedPosition <= 8000L) {
                                            val titleChanged = !title.isBlank() && !LyricSupport.isSameTitle(keptTitle, title)
                                            val artistChanged = !keptArtist.isBlank() && !artist.isBlank() &&
                                                !LyricSupport.isSameTitle(keptArtist, artist)
                                            val durationChanged = keptDuration > 0L && duration > 0L &&
                                                abs(keptDuration - duration) > 2000L
                                            if (sameId && (titleChanged && !artistChanged && !durationChanged)) {
                                                title = currentTitle
                                                artist = currentArtist
                                                return@resolve
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Same title as before. A local player reporting a new id adopts it as a
                        // new track; otherwise the current title is kept, a missing artist is
                        // filled in, and the song id is recorded or updated.
                        if (!currentTitle.isBlank() && LyricSupport.isSameTitle(currentTitle, title)) {
                            if (MediaControllers.isLocalPlayer(context, pkg) && songId != null && !songId.isBlank() &&
                                (!currentSourceId.isBlank() && currentSourceId != songId)
                            ) {
                                if (artist.isBlank()) {
                                    artist = currentArtist
                                }
                                currentTitle = title
                                currentArtist = artist
                                currentSourceId = songId
                            } else {
                                title = currentTitle
                                if (artist.isBlank()) {
                                    artist = currentArtist
                                }
                                if (!artist.isBlank()) {
                                    currentArtist = artist
                                }
                                if (currentSourceId.isBlank()) {
                                    currentSourceId = songId ?: ""
                                } else if (MediaControllers.isLocalPlayer(context, pkg) && songId != null && !songId.isBlank()) {
                                    currentSourceId = songId
                                }
                            }
                        } else if (!title.isBlank()) {
                            currentTitle = title
                            currentArtist = artist
                            currentSourceId = songId ?: ""
                        }
                    }
                }
                // No usable title. Fetching is stopped and playing forced off. With hideWhenIdle
                // every song field and the playback data are cleared; otherwise only the lyric
                // pause is set.
                if (title.isBlank()) {
                    sessionId.incrementAndGet()
                    pendingTask?.cancel(true)
                    pendingTask = null
                    currentKey = ""
                    playing = false
                    if (LyricSettings.hideWhenIdle(context)) {
                        lastLyricsKey = ""
                        currentTitle = ""
                        currentArtist = ""
                        currentSourceId = ""
                        lastArtistKey = ""
                        setLines(LyricDocument(emptyList()))
                        positionMs = 0L
                        stablePositionMs = 0L
                        durationMs = 0L
                        positionTimestamp = 0L
                        setPaused(false)
                        LyricSupport.clearPlayback()
                    } else {
                        setPaused(true)
                    }
                    startProgressThread(context)
                    handler.post { render(false) }
                    return
                }
                // The id part of the identity key is the raw lowercase id for local players and
                // the normalized id for others.
                val idPart = if (MediaControllers.isLocalPlayer(context, lastArtistKey)) {
                    currentSourceId.trim().lowercase(Locale.ROOT)
                } else {
                    LyricSupport.normalizeSongId(lastArtistKey, currentSourceId)
                }
                val titleKey = LyricSupport.normalizeKey(title)
                val artistKey = LyricSupport.normalizeKey(artist)
                val packageKey = lastArtistKey.lowercase(Locale.ROOT)
                val nextLyricsKey = "$titleKey|$artistKey|$packageKey|$idPart"
                // Example of the late-artist case: a previous key "song||pkg|" followed by the
                // same title with artist "x" only updates lastLyricsKey and keeps the current
                // lyrics.
                var trackChanged = nextLyricsKey != lastLyricsKey
                if (trackChanged) {
                    val parts = lastLyricsKey.split('|')
                    val previousTitle = parts.getOrNull(0) ?: ""
                    val previousArtist = parts.getOrNull(1) ?: ""
                    val previousPackageKey = parts.getOrNull(2) ?: ""
                    // Only the artist arrived late for the same song: keep the current lyrics.
                    val artistArrivedLate = previousArtist.isBlank() && !artist.isBlank() &&
                        LyricSupport.isSameTitle(title, previousTitle) &&
                        (previousPackageKey.isBlank() || previousPackageKey == lastArtistKey.lowercase(Locale.ROOT))
                    if (artistArrivedLate) {
                        lastLyricsKey = nextLyricsKey
                        trackChanged = false
                    } else {
                        // A real track change resets the stable position and timestamp, sets the
                        // lyric pause and empties the lines so the old lyrics cannot show against
                        // the new song.
                        lastLyricsKey = nextLyricsKey
                        stablePositionMs = 0L
                        positionTimestamp = 0L
                        setPaused(true)
                        currentKey = ""
                        setLines(LyricDocument(emptyList()))
                    }
                }
                // On a track change, a duration not reported by the progress source is reset to 0
                // instead of carrying over from the previous song.
                if (progressDuration > 0L) {
                    durationMs = progressDuration
                } else if (trackChanged) {
                    durationMs = 0L
                } else if (duration > 0L) {
                    durationMs = duration
                }
                // On a track change without progress only SessionState's position is trusted; the
                // merged position could still belong to the old song.
                if (progressPosition != null) {
                    positionMs = progressPosition.coerceAtLeast(0L)
                } else if (trackChanged) {
                    val sessionPosition = synchronized(SessionState.lock) {
                        SessionState.positionMs.takeIf { it >= 0L }
                    }
                    positionMs = (sessionPosition ?: 0L).coerceAtLeast(0L)
                } else {
                    positionMs = position.coerceAtLeast(0L)
                }
                // The stable position is refreshed only when the track is unchanged, since after a
                // change it was just reset.
                if (!trackChanged && positionMs > 8000L) {
                    stablePositionMs = positionMs
                }
                val nowPlaying = computePlaying(snapshot)
                playing = nowPlaying
                startProgressThread(context)
                val fetchDuration = durationMs
                // Only local players add the song id to the fetch key; other sources are keyed by
                // title, artist and duration bucket.
                val fetchKey = buildFetchKey(
                    fetchDuration,
                    title,
                    artist,
                    if (MediaControllers.isLocalPlayer(context, lastArtistKey)) currentSourceId else "",
                )
                // Same key as the lyrics already loaded or loading: no new fetch, only a lyric
                // unpause when lines exist and a redraw.
                if (fetchKey == currentKey) {
                    if (lyricLines.lines.isNotEmpty()) {
                        setPaused(false)
                    }
                    handler.post { render(false) }
                    return
                }
                val task = pendingTask
                val fetching = task != null && !task.isDone
                // Same track with a different key, for example a duration bucket moving from 107
                // to 108, keeps the current lyrics or running fetch and only adopts the key when
                // lines are shown.
                if (!trackChanged && (fetching || lyricLines.lines.isNotEmpty())) {
                    if (lyricLines.lines.isNotEmpty()) {
                        currentKey = fetchKey
                        setPaused(false)
                    }
                    handler.post { render(false) }
                    return
                }
                if (!nowPlaying && trackChanged) {
                    currentKey = ""
                    setPaused(true)
                }
                // Queuing a fetch: set the key, show the lyric pause, and schedule a redraw in 280
                // ms.
                currentKey = fetchKey
                setPaused(true)
                handler.removeCallbacks(delayedRunnable)
                handler.postDelayed(delayedRunnable, 280L)
                if (mediaSource != PlaybackSource.VehicleMedia) {
                    // The incremented session id is captured for the task, so the cancelled
                    // previous fetch and its posted actions become stale.
                    val queuedSession = sessionId.incrementAndGet()
                    pendingTask?.cancel(true)
                    var service = executor
                    if (service == null || service.isShutdown) {
                        service = Executors.newSingleThreadExecutor { runnable -> Thread(runnable).apply { isDaemon = true } }
                        executor = service
                    }
                    // Title and artist are copied to vals so the task captures the values resolved
                    // for this snapshot.
                    val fetchTitle = title
                    val fetchArtist = artist
                    pendingTask = service.submit(Runnable {
                        fetchLyrics(queuedSession, fetchDuration, context, fetchKey, fetchTitle, fetchArtist, rawTitle)
                    })
                }
            }
        }
    }

    fun reload() {
        // Clears the key and lines and replays the last snapshot; with no lines and no running
        // task, updateLyricLine then queues a new fetch.
        val snapshot = lastSnapshot ?: return
        if (!active.get()) return
        sessionId.incrementAndGet()
        pendingTask?.cancel(true)
        pendingTask = null
        currentKey = ""
        setLines(LyricDocument(emptyList()))
        setPaused(true)
        updateLyricLine(snapshot)
    }

    fun render(force: Boolean) {
        // Decides visibility, computes the offset position, finds the current line by binary
        // search, and updates only what changed in the overlay. Called by the scroll loop every 50
        // ms, so the unchanged case is kept cheap.
        val context = appContext ?: return
        // Vehicle media never shows lines: hide, request an attach, or show the vehicle message,
        // and in every case stop scrolling.
        if (mediaSource == PlaybackSource.VehicleMedia) {
            if (!shouldShowLyrics(context, false)) {
                if (overlay.isShowing()) setOverlayVisible(false)
                cancelScroll()
                return
            }
            if (!overlay.isShowing()) {
                scheduleRefresh(context)
                cancelScroll()
                return
            }
            showMessage(loadString(2131821171))
            cancelScroll()
            return
        }
        if (!shouldShowLyrics(context, false)) {
            if (overlay.isShowing()) setOverlayVisible(false)
            cancelScroll()
            return
        }
        val loadingText = 2131821170
        // While the lyric pause is set and the overlay is up, an unforced render only shows the
        // loading text when there are no lines.
        if (!force && paused && overlay.isShowing()) {
            setOverlayVisible(true)
            if (lyricLines.lines.isEmpty()) {
                showMessage(loadString(2131821170))
            }
            cancelScroll()
            return
        }
        // Without an overlay, a refresh is requested only when no retry is pending; once retries
        // are exhausted the scroll loop is stopped.
        if (!overlay.isShowing()) {
            if (retryExhausted) {
                cancelScroll()
            } else if (retryCount == 0) {
                scheduleRefresh(null)
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        val progress = LyricSupport.readProgress(context, mediaSource)
        val position: Long
        if (progress != null) {
            // A reported position also stamps positionTimestamp, which gives later extrapolation
            // its starting point.
            positionMs = progress.positionMs.coerceAtLeast(0L)
            positionTimestamp = now
            position = positionMs
        } else if (playing && positionTimestamp > 0L) {
            // Extrapolate from the last reported position while playing.
            val elapsed = now - positionTimestamp
            // Gaps of 1 to 8000 ms are added to the last position; a longer or non-positive gap
            // falls back to the last position itself.
            position = if (1L <= elapsed && elapsed < 8001L) (positionMs + elapsed).coerceAtLeast(0L) else positionMs
        } else {
            position = positionMs
        }
        // The user offset is read once from preferences, clamped to ±5000 ms and cached. Example:
        // position 62300 with offset -500 gives 61800.
        val cachedOffset = LyricSettings.cachedOffsetMs
        val offset: Int
        if (cachedOffset != null) {
            offset = cachedOffset
        } else {
            offset = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getInt("lyric_offset_ms", 0).coerceIn(-5000, 5000)
            LyricSettings.cachedOffsetMs = offset
        }
        val adjusted = (position + offset).coerceAtLeast(0L)
        if (!shouldShowLyrics(context, false)) {
            setOverlayVisible(false)
            cancelScroll()
            return
        }
        setOverlayVisible(true)
        if (lyricLines.lines.isEmpty()) {
            showMessage(loadString(if (!paused) 2131821169 else loadingText))
            return
        }
        val document = lyricLines
        val lines = document.lines
        val linePosition: LinePosition = run locate@{
            if (lines.isEmpty()) {
                LinePosition(-1, -1)
            } else if (!document.isTimed()) {
                LinePosition(0, -1)
            } else {
                var size = lines.size
                var low = 0
                while (low < size) {
                    val mid = (low + size) ushr 1
                    if (lines[mid].startMs <= adjusted) {
                        low = mid + 1
                        continue
                    }
                    size = mid
                }
                val previous = low - 1
                var next = low
                if (low >= lines.size) {
                    next = -1
                }
                val current = lines.getOrNull(previous)
                val upcoming = lines.getOrNull(next)
                if (current == null) {
                    // Before the first line, an intro of 5000 ms or more is reported as a gap from
                    // 0 to that line's start.
                    if (upcoming != null && upcoming.startMs >= 5000L) {
                        LinePosition(-1, next, 0L, upcoming.startMs, true)
                    } else {
                        LinePosition(-1, next)
                    }
                } else {
                    if (upcoming != null) {
                        val lineDuration = current.durationMs
                        // A line without duration counts as 5000 ms. Example: a line at 10000
                        // lasting 3000 with the next at 20000 gives gapStart 13000 and gapLength
                        // 7000, so position 14000 is in the gap.
                        val shown = if (lineDuration <= 0L) 5000L else lineDuration
                        val gapStart = current.startMs + shown
                        val gapLength = upcoming.startMs - gapStart
                        if (gapLength >= 5000L && adjusted >= gapStart) {
                            return@locate LinePosition(previous, next, gapStart, gapLength, true)
                        }
                    }
                    LinePosition(previous, next)
                }
            }
        }
        lastLineReached = linePosition.inGap
        val view = overlay
        val shownLines = lyricLines.lines
        var shownDocument: LyricDocument? = lyricLines
        if (shownLines.isNotEmpty()) {
            if (shownDocument == null || shownDocument.lines !== shownLines) {
                shownDocument = view.renderedDocument
                if (shownDocument == null || shownDocument.lines !== shownLines) {
                    shownDocument = LyricDocument(shownLines)
                }
            }
            view.renderedDocument = shownDocument
            if (view.renderedLines !== shownLines) {
                // Word timing support is recomputed only when the line list differs from the one
                // last rendered.
                view.wordTimed = LineProgressUtil.hasWordTimings(shownLines)
            }
            val currentIndex = linePosition.currentIndex
            val inGap = linePosition.inGap
            // In a gap no line is highlighted; the anchor for scrolling is the current line, or
            // else the next line, or else 0.
            val activeIndex = if (inGap) -1 else currentIndex
            val nextIndex = linePosition.nextIndex
            val anchor = if (!inGap || nextIndex < 0) {
                if (inGap && currentIndex >= 0 || currentIndex >= 0) {
                    currentIndex
                } else if (nextIndex < 0) {
                    0
                } else {
                    nextIndex
                }
            } else {
                nextIndex
            }
            view.messageView?.visibility = View.GONE
            view.lyricColumn?.visibility = View.VISIBLE
            if (view.lineContainer != null) {
                view.ensureRows(shownLines)
                val previousCurrent = view.currentIndex
                view.nextIndex = nextIndex
                view.currentIndex = currentIndex
                view.anchorIndex = anchor
                view.gapStartMs = linePosition.gapStartMs
                view.gapLengthMs = linePosition.gapLengthMs
                view.lastPositionMs = adjusted
                // Progress is computed only for a valid highlighted line; otherwise the NONE value
                // is used.
                val lineProgress = if (activeIndex >= 0 && activeIndex < shownLines.size) {
                    view.progressFor(shownLines, activeIndex, adjusted, shownDocument, view.lineProgress)
                } else {
                    LineProgressUtil.NONE
                }
                var widthChanged = false
                // A floating window whose measured width changed drops cached measurements, which
                // forces a rebuild below.
                if (!view.embedded) {
                    val width = view.measureWidth()
                    if (width > 0 && width != view.lastWidth) {
                        view.resetMeasurements(null)
                        view.lastWidth = width
                        widthChanged = true
                    }
                }
                val sameLines = shownLines === view.renderedLines
                val unchanged = sameLines && (activeIndex == view.highlightedIndex && inGap == view.highlightedInGap)
                val gapMoved = inGap && (previousCurrent != view.currentIndex || view.needsRebuild(anchor, shownLines.size))
                // Nothing structural changed, so only the gap indicator moves, and word progress
                // is rebound when word highlighting is on and the progress changed.
                if (unchanged && !gapMoved && !widthChanged) {
                    view.updateGap(linePosition, adjusted)
                    if (!inGap && activeIndex >= 0 && activeIndex < shownLines.size) {
                        val overlayContext = view.context
                        val wordTimed = if (view.renderedLines === shownLines) view.wordTimed else LineProgressUtil.hasWordTimings(shownLines)
                        if (overlayContext != null && LyricSettings.isWordHighlightEnabled(overlayContext) && wordTimed &&
                            LineProgressUtil.changed(view.lineProgress, lineProgress)
                        ) {
                            val line = shownLines[activeIndex]
                            val container = view.lineContainer
                            if (container != null) {
                                val child = view.childIndexOf(activeIndex)
                                if (child >= 0 && child < container.childCount) {
                                    view.bindLine(container.getChildAt(child) as LinearLayout, line, true, lineProgress)
                                }
                            }
                            view.lineProgress = lineProgress
                        }
                    }
                } else {
                    // Rows are rebuilt for new lines, a new width, or an anchor the rows can no
                    // longer cover. The highlight is reset so both lines are rebound below.
                    if (widthChanged || !sameLines || view.needsRebuild(anchor, shownLines.size)) {
                        val linesChanged = !sameLines
                        view.rebuildRows(shownLines, anchor)
                        view.renderedLines = shownLines
                        view.highlightedIndex = Int.MIN_VALUE
                        view.highlightedInGap = false
                        if (linesChanged || widthChanged) {
                            view.relayout()
                        }
                    }
                    val previousHighlight = view.highlightedIndex
                    view.highlightedIndex = activeIndex
                    view.highlightedInGap = inGap
                    view.lineProgress = lineProgress
                    view.updateHighlight()
                    val container = view.lineContainer
                    if (container != null) {
                        // The old highlighted row is rebound as plain and the new one as active
                        // with freshly computed progress.
                        val previousChild = view.childIndexOf(previousHighlight)
                        val activeChild = view.childIndexOf(activeIndex)
                        if (previousChild >= 0 && previousChild < container.childCount && previousHighlight != activeIndex &&
                            previousHighlight >= 0 && previousHighlight < shownLines.size
                        ) {
                            view.bindLine(
                                container.getChildAt(previousChild) as LinearLayout,
                                shownLines[previousHighlight],
                                false,
                                LyricOverlay.NO_PROGRESS,
                            )
                        }
                        if (activeChild >= 0 && activeChild < container.childCount && activeIndex >= 0 && activeIndex < shownLines.size) {
                            view.bindLine(
                                container.getChildAt(activeChild) as LinearLayout,
                                shownLines[activeIndex],
                                true,
                                view.progressFor(shownLines, activeIndex, adjusted, view.renderedDocument, null),
                            )
                        }
                    }
                    // Moving by exactly one line passes true to scrollToCurrent; larger jumps and
                    // first highlights pass false.
                    val stepped = previousHighlight >= 0 && activeIndex >= 0 && abs(activeIndex - previousHighlight) == 1
                    view.updateGap(linePosition, adjusted)
                    view.scrollToCurrent(stepped)
                }
            }
        }
    }

    fun resume(context: Context?) {
        // Uses the given context, else the stored one, and does nothing without either.
        // Suppression is always lifted, but the rest runs only when lyrics are enabled and the
        // controller is active.
        val applicationContext = context?.applicationContext ?: appContext ?: return
        appContext = applicationContext
        hidden = false
        suspended = false
        if (LyricSettings.isEnabled(applicationContext) && active.get()) {
            resetRetry()
            MediaSessionMonitor.setEnabled(true)
            val desktop = LyricSettings.displayMode(applicationContext) == LyricDisplayMode.Desktop
            if (desktop) {
                val nowPlaying = playing
                synchronized(LyricSupport.lock) {
                    // In desktop mode an unanchored clock with no base position and no anchor time
                    // is frozen at speed 0. Otherwise it is anchored now, running at speed 1 only
                    // if playing.
                    if (!LyricSupport.anchored) {
                        val base = LyricSupport.basePositionMs
                        if (base < 0L && LyricSupport.anchorTime <= 0L) {
                            LyricSupport.playbackSpeed = 0.0f
                        } else {
                            LyricSupport.anchorTime = SystemClock.elapsedRealtime()
                            LyricSupport.anchored = nowPlaying
                            LyricSupport.playbackSpeed = if (nowPlaying) 1.0f else 0.0f
                        }
                    }
                }
            }
            if (lyricLines.lines.isNotEmpty() && paused) {
                setPaused(false)
            }
            val reattach = reattachPending
            reattachPending = false
            // The monitor's latest snapshot is preferred over the stored one; without either an
            // attach is requested instead.
            val snapshot = MediaSessionMonitor.latestSnapshot ?: lastSnapshot
            if (snapshot != null) {
                updateLyricLine(snapshot)
            } else {
                scheduleRefresh(applicationContext)
            }
            if (reattach && !overlay.isShowing() && !isSuppressed()) {
                handler.removeCallbacks(startRunnable)
                attachOverlay(applicationContext, true)
            }
            startProgressThread(applicationContext)
            scheduleScroll()
            // Desktop mode refreshes player progress on the executor so the read does not run on
            // the caller's thread.
            if (desktop && mediaSource != PlaybackSource.VehicleMedia) {
                var service = executor
                if (service == null || service.isShutdown) {
                    service = Executors.newSingleThreadExecutor { runnable -> Thread(runnable).apply { isDaemon = true } }
                    executor = service
                }
                service.execute { LyricSupport.refreshProgress(applicationContext, mediaSource) }
            }
        }
    }

    fun scheduleRetry() {
        val context = appContext
        // Retries only while active and either without context or without a visible overlay, and
        // never when lyrics should not show.
        if (active.get() && (context == null || !overlay.isShowing())) {
            if (context != null && !shouldShowLyrics(context, false)) return
            val attempts = retryCount
            if (attempts >= 8) {
                retryExhausted = true
                val mode = context?.let { LyricSettings.displayMode(it) }
                if (mode != LyricDisplayMode.Desktop && context != null) {
                    Settings.canDrawOverlays(context)
                }
                return
            }
            retryCount = attempts + 1
            // The delay grows 1000 ms per attempt, capped at 4000: attempts 1 to 8 wait 1, 2, 3,
            // then 4 s each. After the eighth the exhausted flag is set.
            val delay = (retryCount * 1000L).coerceAtMost(4000L)
            handler.removeCallbacks(retryRunnable)
            handler.postDelayed(retryRunnable, delay)
        }
    }

    // ── the calls other parts make under these names ───────────────────

    /** Lyrics are on (the controller is running). */
    val enabled: AtomicBoolean get() = active

    /** Whether the picture-in-picture lyric view is showing (it keeps its own position). */
    @Volatile var pipVisible = false

    /**
     * Returns the live document; setLines may replace it at any time.
     */
    val currentLyrics: LyricDocument get() = lyricLines

    fun cancelDelayed() = cancelDelayedRefresh()

    /** Ends the running session: stops fetching, drops the lines and detaches the window. */
    fun resetSession() = reset()

    fun doStart(context: Context, force: Boolean) {
        // A forced start while already active reaches resume through start.
        if (force || !active.get()) start(context)
    }

    /** Shows [lines] again from the top, e.g. after a display setting changed. */
    fun showRaw(lines: LyricDocument, startIndex: Int, force: Boolean) {
        // setLines notifies listeners before the render, and force skips render's lyric-pause
        // shortcut.
        setLines(lines)
        render(force)
    }

    fun refreshCurrent() = refresh()

    /** Redraws the current line from the latest media snapshot. */
    fun updateLyricLine(force: Boolean) {
        (MediaSessionMonitor.latestSnapshot ?: lastSnapshot)?.let { updateLyricLine(it) }
        // The snapshot pass may already post renders; this direct render additionally applies
        // force.
        render(force)
    }

    /** Moves the lyric position to what the player reports now. */
    fun syncPosition() {
        val context = appContext ?: return
        // Progress is refreshed before it is read, and a missing progress value leaves position
        // and timestamp unchanged.
        LyricSupport.refreshProgress(context, mediaSource)
        LyricSupport.readProgress(context, mediaSource)?.let { progress ->
            positionMs = progress.positionMs
            // Stamping the time lets render extrapolate from the synced position while playing.
            positionTimestamp = SystemClock.elapsedRealtime()
        }
    }

    /** Draws the next frame of the lyric window. */
    fun pushFrame() = render(false)

    /** The lyric window, under the name the deferred tasks use. */
    val panel: LyricOverlay get() = overlay

    /** Redraws the lyric at once, rebuilding the lines. */
    fun refreshNow() = render(true)

    /**
     * Returns the stored application context, null before start or resume.
     */
    val context: Context? get() = appContext

    /** The permission needed to read local lyric files. */
    fun permission(): String =
        if (android.os.Build.VERSION.SDK_INT >= 33) android.Manifest.permission.READ_MEDIA_AUDIO
        else android.Manifest.permission.READ_EXTERNAL_STORAGE

    /** True while the lyric window shows and is not hidden or suspended. */
    fun isLyricsShown(): Boolean = overlay.isShowing() && !isSuppressed()
}

/** The lyric engine under the name the deferred launcher tasks import. */
typealias LyricsOverlay = LyricController
