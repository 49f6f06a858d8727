/*
 * Holds the process-wide playback snapshot that screens and listeners read, and rebuilds it from
 * saved preferences when nothing is playing. Every change goes through publishState, which stores
 * the snapshot and then notifies listeners. resumeIfNeeded restores directly when the library is
 * ready and otherwise hands off to resumeWithRetry. While LikedTracksStore is loading,
 * resumeWithRetry posts retryTask on the main handler after 400 ms, recording the application
 * context in pendingContext and the attempts left in retryCount. restoreState picks the queue and
 * current track and publishes them, rechecking between steps whether real playback has started.
 */
package app.localmusic

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.launcher.task.LauncherTask2
import java.util.concurrent.CopyOnWriteArrayList

object PlaybackController {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Attempts left after the pending retry; reset to 0 whenever the retry is cancelled.
     */
    var retryCount = 0

    /**
     * Volatile so a snapshot published on one thread is seen by readers on others; each snapshot
     * is replaced whole, never mutated here.
     */
    @Volatile
    var state = PlaybackStateSnapshot()
    /**
     * Copy-on-write so listeners can be added or removed while publishState iterates.
     */
    val listeners = CopyOnWriteArrayList<(PlaybackStateSnapshot) -> Unit>()
    @Volatile
    var pendingContext: Context? = null
    val retryTask = LauncherTask2(21)

    fun publishState(next: PlaybackStateSnapshot) {
        // State is stored before notifying, so a listener that reads state sees the same snapshot
        // it was passed.
        state = next
        if (listeners.isEmpty()) return
        for (listener in listeners) {
            // A throwing listener is ignored so the remaining listeners still receive the
            // snapshot.
            try {
                listener.invoke(next)
            } catch (_: Throwable) {
            }
        }
    }

    fun resumeIfNeeded(context: Context) {
        if (state.playing) return
        if (LocalMusicUtils.isPlaybackActive()) return
        // While the library is loading, defer to the retry path with 8 attempts instead of
        // restoring now.
        if (LikedTracksStore.isLoading()) {
            resumeWithRetry(context, 8)
            return
        }
        // remember_position defaults to true; when it is off, nothing is restored here.
        val rememberPosition = context.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
            .getBoolean("remember_position", true)
        val snapshot = if (rememberPosition) LikedTracksStore.readSavedPosition(context) else null
        if (snapshot == null) {
            if (LikedTracksStore.isLoading()) {
                resumeWithRetry(context, 8)
            }
            return
        }
        // If a different track is already published, continue only when that track matches the
        // saved key, so another selection is not replaced.
        if (!state.key.isBlank() && state.key != snapshot.trackKey) {
            val tracks = LocalMusicState.library.tracks
            val current = LocalMusicState.findTrack(state.key, tracks)
            if (current == null || !LocalMusicState.matchesKey(current, snapshot.trackKey)) {
                return
            }
        }
        if (restoreState(context)) {
            return
        }
        if (LikedTracksStore.isLoading()) {
            resumeWithRetry(context, 8)
        }
    }

    fun resumeWithRetry(context: Context, maxRetries: Int) {
        val app = context.applicationContext
        if (LocalMusicUtils.isPlaybackActive()) {
            mainHandler.removeCallbacks(retryTask)
            pendingContext = null
            retryCount = 0
            return
        }
        if (LikedTracksStore.isLoading()) {
            // Out of attempts: only a stale playing flag is cleared.
            if (maxRetries <= 0) {
                if (!LocalMusicUtils.isPlaybackActive()) {
                    val curState = state
                    if (curState.playing) {
                        publishState(curState.copy(playing = false))
                    }
                }
                return
            }
            LikedTracksStore.startLoading(app)
            pendingContext = app
            // E.g. maxRetries 8 stores 7 as the attempts left after this one.
            retryCount = maxRetries - 1
            // Try again shortly while the library is still loading
            mainHandler.removeCallbacks(retryTask)
            mainHandler.postDelayed(retryTask, 400L)
            return
        }
        mainHandler.removeCallbacks(retryTask)
        pendingContext = null
        retryCount = 0
        if (LocalMusicUtils.isPlaybackActive()) {
            return
        }
        val snapshot = LocalMusicUtils.getSavedPlaybackState(app)
        // With no saved state, retry with at least one attempt if loading restarted; otherwise
        // publish only queue, library, scanning flag and play mode.
        if (snapshot == null) {
            if (LikedTracksStore.isLoading()) {
                val retries = if (maxRetries < 1) 1 else maxRetries
                resumeWithRetry(app, retries)
                return
            }
            if (!LocalMusicUtils.isPlaybackActive()) {
                val queue = PlayQueue.queue
                val tracks = LocalMusicState.library.tracks
                val isLiked = LocalMusicState.scanning.get()
                val playMode = LocalMusicUtils.getPlayMode(app)
                publishState(PlaybackStateSnapshot(
                    queue = queue,
                    tracks = tracks,
                    scanning = isLiked,
                    playMode = playMode
                ))
            }
            return
        }
        // A failed restore while not loading leaves the state as is, apart from clearing playing.
        val restored = restoreState(app)
        if (!restored) {
            if (LikedTracksStore.isLoading()) {
                val retries = if (maxRetries < 1) 1 else maxRetries
                resumeWithRetry(app, retries)
            } else if (!LocalMusicUtils.isPlaybackActive()) {
                val curState = state
                if (curState.playing) {
                    publishState(curState.copy(playing = false))
                }
            }
        }
    }

    fun restoreState(context: Context): Boolean {
        // Returns true without publishing when playback is already live, which also ends the
        // callers' retrying.
        if (LocalMusicUtils.isPlaybackActive()) {
            return true
        }
        val prefs = context.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
        val rememberPosition = prefs.getBoolean("remember_position", true)
        val snapshot = if (rememberPosition) LikedTracksStore.readSavedPosition(context) else null
        if (snapshot == null) {
            return false
        }
        val fullTracks = LocalMusicState.library.tracks
        // The queue is the whole library when the saved queue was the whole library and it is
        // loaded. Otherwise it is the saved queue keys found in the library, or else a single
        // track found by key or built from the saved fields, or else empty.
        val tracks =
            if (snapshot.wholeQueue && fullTracks.isNotEmpty()) {
                fullTracks
            } else {
                val queueTracks = LocalMusicState.tracksForKeys(fullTracks, snapshot.queueKeys)
                if (queueTracks.isNotEmpty()) {
                    queueTracks
                } else {
                    val fallback = LocalMusicState.findTrack(snapshot.trackKey, fullTracks) ?: snapshot.toTrack()
                    if (fallback != null) listOf(fallback) else emptyList()
                }
            }
        // Rechecked between steps so a player that started meanwhile is not overwritten by this
        // restore.
        if (LocalMusicUtils.isPlaybackActive()) {
            return true
        }
        if (tracks.isNotEmpty()) {
            if (PlayQueue.queue.isEmpty()) {
                PlayQueue.queue = tracks
            }
        }
        val queuePosition = tracks.indexOfFirst { LocalMusicState.matchesKey(it, snapshot.trackKey) }.takeIf { it >= 0 }
        val currentTrack = queuePosition?.let { tracks.getOrNull(it) } ?: LocalMusicState.findTrack(snapshot.trackKey, fullTracks) ?: snapshot.toTrack()
        val stateKey = currentTrack?.key?.takeUnless { it.isBlank() } ?: snapshot.trackKey
        // Either the match position, or 0 for a one-track queue whose track was found otherwise;
        // e.g. three queued tracks with no key match give -1.
        val currentIndex = when {
            queuePosition != null -> queuePosition
            currentTrack == null -> -1
            tracks.size == 1 -> 0
            else -> -1
        }
        if (LocalMusicUtils.isPlaybackActive()) {
            return true
        }
        // Library metadata wins unless blank, then the saved values are used; the duration
        // likewise needs to be positive.
        val title = currentTrack?.title?.takeUnless { it.isBlank() } ?: snapshot.title
        val artist = currentTrack?.artist?.takeUnless { it.isBlank() } ?: snapshot.artist
        val album = currentTrack?.album?.takeUnless { it.isBlank() } ?: snapshot.album
        val position = snapshot.positionMs
        val duration = currentTrack?.durationMs?.takeIf { it > 0L } ?: snapshot.durationMs
        val isLiked = LocalMusicState.scanning.get()
        val prefsStore = context.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
        // A missing or unknown play_mode name falls back to LOOP_ALL.
        val playModeName = prefsStore.getString("play_mode", PlayMode.LOOP_ALL.name) ?: PlayMode.LOOP_ALL.name
        val playMode = runCatching { PlayMode.valueOf(playModeName) }.getOrDefault(PlayMode.LOOP_ALL)
        publishState(PlaybackStateSnapshot(
            queue = tracks,
            tracks = fullTracks,
            currentIndex = currentIndex,
            title = title,
            artist = artist,
            album = album,
            key = stateKey,
            position = position,
            duration = duration,
            scanning = isLiked,
            playMode = playMode
        ))
        return true
    }

    /** The queue last published; empty when nothing was ever loaded. */
    val snapshot: List<LocalMusicTrack> get() = state.queue

    fun publish(next: PlaybackStateSnapshot) = publishState(next)

    fun update(next: PlaybackStateSnapshot) = publishState(next)

    /** Brings the screen up to the published state. */
    fun sync(activity: com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity) = activity.applyPlaybackState(state)

    /** The service is gone: whatever it published is no longer playing. */
    fun onServiceStopped(service: Any) {
        val current = state
        if (current.playing) publishState(current.copy(playing = false))
    }
}

/**
 * Both aliases name the same object, so they share one state and listener list.
 */
typealias PlaybackHolder = PlaybackController
typealias PlaybackResumer = PlaybackController
