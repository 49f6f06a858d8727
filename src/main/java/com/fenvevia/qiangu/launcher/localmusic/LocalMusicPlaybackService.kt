/*
 * Runs local music playback as a foreground service. It owns a MusicPlayer and a MediaSession, and
 * tracks the current track as an index into QueueHolder's shared queue. The next track is picked
 * by the stored play mode and, when a folder, artist or album list is set, by moving to the
 * adjacent source. Intents from the notification and launcher enter through handleIntent, and
 * player events come back through playerCallback. Both paths end in publishState, which pushes
 * state to PlaybackController, the media session, MusicPlaybackState and the notification, with
 * per-target caches that skip repeats. Resume state is read from UserStateStore with retries while
 * it loads, and a queue restored as a single track is widened again when ConnectionHub delivers
 * the library.
 */
package com.fenvevia.qiangu.launcher.localmusic

import app.dock.pip.DelayedTaskRunnable
import app.launcher.task.LauncherTask2
import app.launcher.task.NamedThreadFactory
import app.localmusic.ArtworkLoader
import app.localmusic.ConnectionHub
import app.localmusic.DeferredAction
import app.localmusic.LocalMusicLauncher
import app.localmusic.LocalMusicUtils
import app.localmusic.MediaSessionCallback
import app.localmusic.MusicPlayer
import app.localmusic.PlayMode
import app.localmusic.PlaybackController
import app.localmusic.PlaybackStateSnapshot
import app.localmusic.QueueHolder
import app.localmusic.QueueSnapshot
import app.localmusic.RepeatMode
import app.localmusic.ServiceTask
import app.localmusic.Snapshot
import app.localmusic.Track
import app.localmusic.TrackInfo
import app.localmusic.UpdateResumePosition
import app.localmusic.UserStateStore
import app.music.AppLabelFormatter
import app.music.CoverArtCache
import app.music.MusicPlaybackHub
import app.music.MusicPlaybackState
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import app.log.Logger
import com.fenvevia.qiangu.launcher.R
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil

/** 本地音乐播放服务。 */
class LocalMusicPlaybackService : Service() {

    /**
     * Created in onCreate and set to null in onDestroy; updateMediaSession and updatePlaybackState
     * return early while it is null.
     */
    var mediaSession: MediaSession? = null
    /**
     * Null before onCreate and after onDestroy; most playback paths return early without it.
     */
    var player: MusicPlayer? = null
    /**
     * Index of the current track in QueueHolder.queue, or -1 when nothing is selected; after every
     * change, syncShuffleCursor is called so the shuffle cursor follows it.
     */
    var currentIndex = -1
    /**
     * Position in sourceKeys of the source whose tracks form the current queue; -1 when repeatMode
     * is NONE.
     */
    var sourceIndex = -1
    /**
     * Kind of source list (FOLDER, ARTIST, ALBUM) that switchToAdjacentFolder walks when a queue
     * runs out; NONE turns that walking off.
     */
    var repeatMode = RepeatMode.NONE
    /**
     * Source keys in list order: a folder path for FOLDER, an artist name for ARTIST, or a key
     * read by LocalMusicUtils.parseAlbumKey for ALBUM.
     */
    var sourceKeys: List<String> = emptyList()
    /**
     * Permutation of queue indices used in SHUFFLE mode and empty otherwise; the skip methods
     * rebuild it whenever its size differs from the queue size.
     */
    var shuffleOrder = intArrayOf()
    /**
     * Position of the current track inside shuffleOrder, or -1 when the order is empty.
     */
    var shuffleCursor: Int = -1
    var pauseSeekCount = 0
    /**
     * Every delayed task of the service (progress, artwork, both retry loops, scaled artwork
     * results) is posted here, so their state changes happen on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /** 等待加载封面的曲目 */
    var fallbackTrack: Track? = null
    /**
     * True while the queue is a fallback built from a single resumed track, which
     * expandQueueFromLibrary should widen; each path that installs a new queue clears it.
     */
    var restoredFromSaved = false
    /**
     * Cover used by the notification and session, at most 256 px on its longest side; it only
     * counts for a track whose key equals artworkKey.
     */
    var artwork: Bitmap? = null
    /**
     * Key of the track the artwork fields belong to; cleared to an empty string when there is no
     * track.
     */
    var artworkKey: String = ""
    /**
     * Key with an artwork request already posted, so loadArtwork does not post a second one for
     * the same track.
     */
    var pendingArtworkKey: String = ""
    /**
     * Together with failedArtworkAt, gives a 30-second pause before the same key is requested
     * again.
     */
    var failedArtworkKey: String = ""
    var failedArtworkAt = 0L
    /**
     * Bitmap taken from ArtworkLoader's cache and passed to MusicPlaybackState; while it is set
     * for the current key, loadArtwork returns at once.
     */
    var artworkBitmap: Bitmap? = null
    /**
     * State of scheduleRestoreRetry: retryCount counts the remaining 400 ms tries in a round, and
     * retryAttempts counts the 1.5 s restarts.
     */
    var retryScheduled = false
    var retryCount = 0
    var retryAttempts = 0
    /**
     * Retry state of restorePlayback while the user state is loading; restoreRetryApply ORs
     * together the autoPlay flags of merged requests.
     */
    var restoreRetryScheduled = false
    var restoreRetryApply = false
    var restoreRetryCount = 0
    // 通知增量更新缓存
    var lastTitleKey = ""
    /**
     * Nullable so that the first notification after start never matches the cache.
     */
    var lastNotificationPlaying: Boolean? = null
    var lastNotificationArtwork: Int = 0
    // 媒体会话增量更新缓存
    var lastMediaId = ""
    /**
     * The media session caches start at values no real call produces (-1 duration, Int.MIN_VALUE
     * state and seconds), so the first update always goes through.
     */
    var lastMediaArtworkHash: Int = 0
    var lastMediaDuration = -1L
    var lastPlaybackState = Int.MIN_VALUE
    var lastPlaybackSeconds = Int.MIN_VALUE
    // 进度广播节流缓存
    var lastProgressPermille = Int.MIN_VALUE
    var lastDurationMs = -1L
    var lastPlayingFlag: Boolean? = null
    /**
     * Last play state for which updatePlaybackState and MusicPlaybackState were refreshed from the
     * progress-only path of publishState.
     */
    var lastPlayingState: Boolean? = null
    // 已发布到系统媒体信息的曲目与播放状态
    var lastSessionMediaId: String? = null
    var lastSessionPlaying: Boolean? = null
    /**
     * Captured by onArtworkLoaded before scaling and handed to DeferredAction together with the
     * scaled bitmap; the direct path returns when it no longer matches.
     */
    var artworkGeneration = 0

    /**
     * Written by publishState on the main thread; volatile so that readers on other threads see
     * the latest value.
     */
    @Volatile var playbackActive = false
    /**
     * Uptime in ms of the last position save, used to throttle unforced saves to one per 8 s.
     */
    var lastSaveUptime = 0L

    /**
     * Posted 64 ms after loadArtwork records a pending artwork key, and removed whenever the
     * artwork state is cleared or the service is destroyed.
     */
    val restoreRunnable = ServiceTask(this, 0)
    /**
     * One background thread that scales large covers; onDestroy shuts it down, after which execute
     * throws and onArtworkLoaded takes its catch path.
     */
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(5))
    val retryRunnable = ServiceTask(this, 1)
    val restoreRetryRunnable = ServiceTask(this, 2)
    val progressRunnable = DelayedTaskRunnable(1, this)
    /**
     * Kept as one lambda instance because ConnectionHub.listeners.remove in onDestroy needs the
     * same object that onCreate added.
     */
    val queueListener: (Snapshot) -> Unit = { library -> expandQueueFromLibrary(library) }

    // The same state under the names other parts use.
    val exoPlayer: MusicPlayer? get() = player
    val queueState: Int get() = currentIndex
    val currentTrack: Track? get() = QueueHolder.trackAt(currentIndex)
    val artworkTrackKey: String get() = artworkKey
    /**
     * Reads and writes failedArtworkKey, so setting it changes the 30-second artwork check in
     * loadArtwork.
     */
    var lastArtworkRequestKey: String
        get() = failedArtworkKey
        set(value) { failedArtworkKey = value }
    /**
     * Reads and writes failedArtworkAt, the time base of that same 30-second artwork check.
     */
    var lastSaveTimeMillis: Long
        get() = failedArtworkAt
        set(value) { failedArtworkAt = value }

    /** 是否已进入前台。 */
    var foregroundStarted = false

    override fun onCreate() {
        super.onCreate()
        // Set first so that applyPendingQueue, which requires instance to be this service, works
        // for intents that arrive right after creation.
        instance = this
        createNotificationChannel()
        UserStateStore.ensureLoaded(this)
        // playerCallback is a property initialised at construction, so it already exists when
        // onCreate runs even though it is declared further down.
        player = MusicPlayer(this, playerCallback)
        mediaSession = MediaSession(this, "LocalMusic").apply {
            setCallback(MediaSessionCallback(this@LocalMusicPlaybackService))
            setPlaybackToLocal(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            // An active session receives media button and controller commands, which
            // MediaSessionCallback forwards to this service.
            isActive = true
        }
        ConnectionHub.listeners.add(queueListener)
        // Invoked once by hand with the current snapshot, so a library that is already loaded is
        // applied without waiting for the next change.
        queueListener.invoke(ConnectionHub.snapshot)
        // Loads the stored library (and rescans when set), so a restored single track can expand.
        ConnectionHub.reload(this)
        // Publishes the empty state right away, so listeners see this service even before any
        // track is chosen.
        publishState(false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            handleIntent(intent)
        } else {
            // 系统重启服务：恢复前台通知与上次的播放队列
            startForegroundNotification()
            hasSession()
            publishState(false)
        }
        // START_STICKY makes the system recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The forced save runs before the empty marker task is submitted, so any write it queues
        // on the store's thread comes before the marker.
        savePlaybackPosition(true)
        // 等待尚未写完的用户状态，主线程上最多等 1.2 秒
        val f = try {
            // An empty task on the single io thread completes once every earlier write has run.
            UserStateStore.executor.submit {}
        } catch (e: Throwable) {
            Logger.log(e)
            null
        }

        f?.run {
            val onMain = (Looper.myLooper() == Looper.getMainLooper())
            // Waits at most 1200 ms when called on the main thread and 8000 ms elsewhere; a
            // timeout is only logged and teardown goes on.
            val timeout = if (onMain) 8000L.coerceIn(0L, 1200L) else 8000L.coerceAtLeast(0L)
            try {
                get(timeout, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                Logger.log(e)
            } catch (e: Throwable) {
                Logger.log(e)
            }
        }
        // Pending callbacks are removed before the player and session are released, so none of
        // them runs against released objects.
        handler.removeCallbacks(progressRunnable)
        handler.removeCallbacks(restoreRunnable)
        fallbackTrack = null
        cancelLibraryRetry()
        restoreRetryScheduled = false
        restoreRetryCount = 0
        restoreRetryApply = false
        handler.removeCallbacks(restoreRetryRunnable)
        LocalMusicUtils.clearState()
        // Taken under restoreLock because handleIntent reads and clears the same flag under that
        // lock.
        synchronized(restoreLock) { pendingAutoPlay = null }
        ConnectionHub.listeners.remove(queueListener)
        try { executor.shutdownNow() } catch (_: Throwable) {}
        try { mediaSession?.isActive = false } catch (_: Throwable) {}
        try { mediaSession?.release() } catch (_: Throwable) {}
        mediaSession = null
        try { player?.release() } catch (_: Throwable) {}
        player = null
        playbackActive = false
        // Cleared only if it still points to this service, so a newer instance that replaced it
        // stays registered.
        if (instance === this) instance = null
        PlaybackController.onServiceStopped(this)
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps track and play-state updates from making a sound. Creating a
        // channel that already exists does not change its importance.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.localmusic_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { setShowBadge(false); description = getString(R.string.localmusic_notification_channel) },
        )
    }

    /**
     * Read from preferences on each call, so a change made by setPlayMode is seen at once; a
     * missing or unknown name gives LOOP_ALL, e.g. "FOO" maps to LOOP_ALL.
     */
    private fun currentPlayMode(): PlayMode {
        val name = applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
            .getString("play_mode", "LOOP_ALL") ?: "LOOP_ALL"
        return runCatching { PlayMode.valueOf(name) }.getOrElse { PlayMode.LOOP_ALL }
    }

    fun buildNotification(track: Track?, playing: Boolean, art: Bitmap?, trackInfo: TrackInfo?): Notification {
        val ctx = this
        // Tapping the notification opens the local music screen through LocalMusicLauncher.
        val pending = PendingIntent.getActivity(ctx, 0, LocalMusicLauncher.createIntent(ctx, false), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // A passed TrackInfo wins; otherwise the display text is built from the track, and blank
        // results fall back to the localized title and unknown-artist strings.
        val t = trackInfo ?: LocalMusicUtils.displayInfo(track?.title, track?.artist)

        val title = t.title.takeIf { it.isNotBlank() } ?: getString(R.string.localmusic_title)
        val artist = t.artist.takeIf { it.isNotBlank() } ?: getString(R.string.localmusic_artist_unknown)

        val playPauseIcon = if (playing) R.drawable.localmusic_center_pause else R.drawable.localmusic_center_play
        val playPauseTitle = getString(if (playing) R.string.localmusic_pause else R.string.localmusic_play)
        return NotificationCompat.Builder(ctx, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.status_icon)
            setContentTitle(title)
            setContentText(artist)
            setContentIntent(pending)
            // Ongoing only while playing, so a paused notification can be swiped away.
            setOngoing(playing)
            setOnlyAlertOnce(true)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            // Each button is a service PendingIntent whose action handleIntent dispatches; request
            // codes 3, 1 and 2 keep the three intents apart.
            addAction(R.drawable.localmusic_center_prev, getString(R.string.localmusic_prev), buildServicePendingIntent(3, "com.fenvevia.qiangu.launcher.localmusic.PREV"))
            addAction(playPauseIcon, playPauseTitle, buildServicePendingIntent(1, "com.fenvevia.qiangu.launcher.localmusic.TOGGLE"))
            addAction(R.drawable.localmusic_center_next, getString(R.string.localmusic_next), buildServicePendingIntent(2, "com.fenvevia.qiangu.launcher.localmusic.NEXT"))
            // also, not apply: MediaStyle has a member apply(builder) that would hide the scope function.
            setStyle(MediaStyle().also { style ->
                mediaSession?.sessionToken?.let { style.setMediaSession(MediaSessionCompat.Token.fromToken(it)) }
                // Indices follow the order of addAction above: previous, play/pause, next.
                style.setShowActionsInCompactView(0, 1, 2)
            })
            art?.let { source ->
                var b = source
                // API 27 以下先把大图标缩到通知允许的尺寸
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    val res = ctx.resources
                    val maxW = res.getDimensionPixelSize(2131165293)
                    val maxH = res.getDimensionPixelSize(2131165292)
                    if (b.width > maxW || b.height > maxH) {
                        val scale = minOf(
                            maxW.toDouble() / maxOf(1, b.width),
                            maxH.toDouble() / maxOf(1, b.height),
                        )
                        val scaledW = ceil(b.width * scale).toInt()
                        val scaledH = ceil(b.height * scale).toInt()
                        b = Bitmap.createScaledBitmap(b, scaledW, scaledH, true)
                    }
                }
                setLargeIcon(b)
            }
        }.build()
    }

    /**
     * Sends the action back to this service, where onStartCommand passes it to handleIntent.
     */
    fun buildServicePendingIntent(requestCode: Int, action: String): PendingIntent = PendingIntent.getService(this, requestCode, Intent(this, LocalMusicPlaybackService::class.java).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun handleIntent(intent: Intent) {
        // Mode changes return before startForegroundNotification, so they only refresh the
        // notification if the service is already in the foreground and never promote it.
        when (intent.action) {
            "com.fenvevia.qiangu.launcher.localmusic.CYCLE_MODE" -> {
                cyclePlayMode()
                pushPlayModeState()
                if (foregroundStarted) startForegroundNotification()
                return
            }
            "com.fenvevia.qiangu.launcher.localmusic.SET_MODE" -> {
                // An unknown or missing mode name is ignored and the stored mode stays as it was.
                val modeName = intent.getStringExtra("mode").orEmpty()
                val mode = runCatching { PlayMode.valueOf(modeName) }.getOrNull()
                if (mode != null) {
                    setPlayMode(mode)
                    pushPlayModeState()
                }
                if (foregroundStarted) startForegroundNotification()
                return
            }
        }
        // Every other action enters the foreground first, so the service is foreground before any
        // playback starts.
        startForegroundNotification()
        when (intent.action) {
            "com.fenvevia.qiangu.launcher.localmusic.TOGGLE" -> {
                val p = player ?: return
                // With nothing loaded, a toggle restores the saved queue and plays it instead of
                // toggling.
                if (!p.isPrepared()) {
                    // 播放器尚未加载曲目：先恢复上次的进度并播放
                    restorePlayback(autoPlay = true)
                    return
                }
                // A play still pending counts as playing, so a second tap during loading pauses
                // instead of requesting play again.
                if (!p.isPlaying && !p.pendingPlay) {
                    p.play()
                } else {
                    p.pause()
                }
                startForegroundNotification()
                publishState(false)
            }
            "com.fenvevia.qiangu.launcher.localmusic.PLAY_INDEX" -> {
                val index = intent.getIntExtra("index", -1)
                if (index >= 0) playAt(index)
            }
            ACTION_PLAY_QUEUE -> applyPendingQueue()
            "com.fenvevia.qiangu.launcher.localmusic.RESTORE" -> {
                // The stored flag is read and cleared in one locked step, so a single restore
                // request is used only once.
                val pending = synchronized(restoreLock) { pendingAutoPlay.also { pendingAutoPlay = null } }
                // Playback starts if either the stored request or the intent extra asks for it.
                val restoreAutoPlay = (pending == true) || intent.getBooleanExtra("auto_play", false)
                restorePlayback(autoPlay = restoreAutoPlay)
            }
            "com.fenvevia.qiangu.launcher.localmusic.NEXT" -> {
                hasSession()
                skipNext()
            }
            "com.fenvevia.qiangu.launcher.localmusic.PREV" -> {
                hasSession()
                skipPrevious()
            }
            "com.fenvevia.qiangu.launcher.localmusic.SEEK" -> {
                hasSession()
                seekTo(intent.getLongExtra("position", 0L))
            }
        }
    }

    /** 播放器已加载曲目时返回 true，否则尝试恢复上次的播放（不自动播放）。 */
    fun hasSession(): Boolean {
        // Returns true only when the player has a track and the index is valid; otherwise the
        // result of a non-playing restore is returned.
        val p = player ?: return false
        if (p.isPrepared() && currentIndex >= 0) return true
        return restorePlayback(autoPlay = false)
    }

    fun startForegroundNotification() {
        val cur = QueueHolder.trackAt(currentIndex)
        // The cover is used only when it belongs to the current track, so a previous track's art
        // is not shown for a new one.
        val art = artwork?.takeIf { artworkKey == cur?.key }
        if (foregroundStarted) {
            updateNotification(cur, player?.isPlaying == true, art, null)
            return
        }
        val n = buildNotification(cur, player?.isPlaying == true, art, null)
        // Failure is logged and foregroundStarted stays false, so the next call tries to start the
        // foreground again.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOTIFICATION_ID, n)
            }
            foregroundStarted = true
        } catch (e: Throwable) {
            Logger.log(e)
        }
    }

    fun updateNotification(cur: Track?, playing: Boolean, art: Bitmap?, trackInfo: TrackInfo?) {
        if (!foregroundStarted) return
        // 曲目、播放状态、封面都没变时不重发通知
        val key = cur?.key.orEmpty()
        // identityHashCode compares bitmap objects, not pixels: the same object counts as
        // unchanged, and a new object with equal pixels counts as a change.
        val artHash = if (art != null) System.identityHashCode(art) else 0
        if (key == lastTitleKey && playing == lastNotificationPlaying && artHash == lastNotificationArtwork) return
        lastTitleKey = key
        lastNotificationPlaying = playing
        lastNotificationArtwork = artHash
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.notify(NOTIFICATION_ID, buildNotification(cur, playing, art, trackInfo))
    }

    fun updateMediaSession(cur: Track?, playing: Boolean, posMs: Long, durMs: Long, art: Bitmap?, trackInfo: TrackInfo) {
        val sess = mediaSession ?: return
        if (cur != null) {
            // 元数据只在曲目、封面或时长变化时更新
            val artHash = if (art != null) System.identityHashCode(art) else 0
            // A negative duration is sent as 0.
            val dur = durMs.coerceAtLeast(0L)
            val id = cur.key
            // Metadata is rebuilt only when the track key, cover object or duration changes; play
            // position and state go through updatePlaybackState below.
            if (id != lastMediaId || artHash != lastMediaArtworkHash || dur != lastMediaDuration) {
                lastMediaId = id
                lastMediaArtworkHash = artHash
                lastMediaDuration = dur
                val meta = MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, trackInfo.title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, trackInfo.artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, cur.album)
                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, id)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, dur)
                if (art != null) {
                    meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                    meta.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, art)
                }
                sess.setMetadata(meta.build())
            }
        } else {
            // With no track, the caches are reset so the next track republishes its metadata; the
            // session's existing metadata is left as it is.
            lastMediaId = ""
            lastMediaArtworkHash = 0
            lastMediaDuration = -1L
        }
        updatePlaybackState(playing, posMs, cur != null, false)
    }

    fun updatePlaybackState(playing: Boolean, posMs: Long, hasTrack: Boolean, force: Boolean) {
        val sess = mediaSession ?: return
        val state = when {
            playing -> PlaybackState.STATE_PLAYING
            hasTrack -> PlaybackState.STATE_PAUSED
            else -> PlaybackState.STATE_NONE
        }
        // Compared in whole seconds: 12,340 ms and 12,999 ms both give 12, so the second call is
        // skipped unless the state changed or force is set.
        val sec = (posMs.coerceAtLeast(0L) / 1000L).toInt()
        if (!force && state == lastPlaybackState && sec == lastPlaybackSeconds) return
        lastPlaybackState = state
        lastPlaybackSeconds = sec
        sess.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_STOP or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO,
                )
                .setState(state, posMs.coerceAtLeast(0L), if (playing) 1f else 0f, SystemClock.elapsedRealtime())
                .build(),
        )
    }

    fun publishState(progressOnly: Boolean) {
        val queue = QueueHolder.queue
        val t = queue.getOrNull(currentIndex)
        val p = player
        // A play request still pending counts as playing, which keeps the play button and progress
        // ticks active during loading.
        val playing = p?.isPlaying == true || p?.pendingPlay == true
        playbackActive = playing
        val pos = p?.currentPosition?.coerceAtLeast(0L) ?: 0L
        val realDur = p?.duration ?: 0L
        // While the player reports no duration (for example before it is prepared), the track's
        // stored duration is used instead.
        val dur = when {
            realDur > 0L -> realDur
            else -> t?.duration?.coerceAtLeast(0L) ?: 0L
        }
        // The progress-only path touches PlaybackController listeners, and on a play-state change
        // also the session and MusicPlaybackState, but never the notification or the full
        // snapshot.
        if (progressOnly) {
            // 进度广播：按千分比、时长与播放状态节流
            val progressPermille = if (dur > 0L) (1000L * pos / dur).toInt().coerceIn(0, 1000) else 0
            val playingStateChanged = lastPlayingState != playing
            val unchanged = !playingStateChanged && playing == lastPlayingFlag &&
                progressPermille == lastProgressPermille && dur == lastDurationMs
            if (!unchanged) {
                lastPlayingFlag = playing
                lastProgressPermille = progressPermille
                lastDurationMs = dur
            }
            // With listeners present, they are notified whenever position, duration or play state
            // differ from the controller state, whatever the throttle says; without listeners an
            // unchanged tick returns here.
            val listeners = PlaybackController.listeners
            if (listeners.isNotEmpty()) {
                val state = PlaybackController.state
                if (state.isPlaying != playing || state.position != pos || state.duration != dur) {
                    val updated = state.copy(playing = playing, position = pos, duration = dur)
                    PlaybackController.state = updated
                    if (listeners.isNotEmpty()) {
                        for (listener in listeners) {
                            try {
                                listener.invoke(updated)
                            } catch (_: Throwable) {
                            }
                        }
                    }
                }
            } else if (unchanged) {
                return
            }
            // Only a play-state change refreshes the session state and MusicPlaybackState here;
            // plain position ticks do not.
            if (playingStateChanged) {
                lastPlayingState = playing
                SystemClock.elapsedRealtime()
                updatePlaybackState(playing, pos, t != null, false)
                if (t != null) {
                    val tInfo = LocalMusicUtils.displayInfo(t.title, t.artist)
                    MusicPlaybackState.publish(tInfo.title, tInfo.artist, packageName, mediaSession?.sessionToken, null, playing, true, t.key, dur, pos)
                }
            }
            return
        }
        val info = LocalMusicUtils.displayInfo(t?.title, t?.artist)
        lastPlayingFlag = playing
        lastProgressPermille = if (dur > 0L) (1000L * pos / dur).toInt().coerceIn(0, 1000) else 0
        lastDurationMs = dur
        val library = ConnectionHub.snapshot.tracks
        // A source key is published only when a source list is active and sourceIndex is in range;
        // otherwise RepeatMode.NONE goes out with an empty key.
        val sourceKey = if (repeatMode != RepeatMode.NONE && sourceIndex >= 0 && sourceIndex < sourceKeys.size) {
            sourceKeys[sourceIndex]
        } else {
            ""
        }
        val scanning = ConnectionHub.scanning.get()
        val playMode = currentPlayMode()
        PlaybackController.publish(PlaybackStateSnapshot(
            queue,
            library,
            currentIndex,
            playing,
            info.title,
            info.artist,
            t?.album ?: "",
            t?.key ?: "",
            pos,
            dur,
            scanning,
            playMode,
            if (sourceKey.isEmpty()) RepeatMode.NONE else repeatMode,
            sourceKey,
        ))

        // Called before the cover is read, so a cached cover found by loadArtwork can be used in
        // this same pass.
        loadArtwork(t)
        val art = artwork?.takeIf { artworkKey == t?.key }
        updateMediaSession(t, playing, pos, dur, art, info)

        if (t != null) {
            val sessionToken = mediaSession?.sessionToken
            val curId = t.key
            // Computed before the publish below; the label, pin and hub update run only when the
            // track or play state differs from the last one sent.
            val changed = !(curId == lastSessionMediaId && playing == lastSessionPlaying)
            MusicPlaybackState.publish(
                info.title,
                info.artist,
                packageName,
                sessionToken,
                artworkBitmap?.takeIf { artworkKey == curId },
                playing,
                true,
                curId,
                dur,
                pos,
            )
            if (changed) {
                lastSessionMediaId = curId
                lastSessionPlaying = playing
                val pkg = packageName
                synchronized(AppLabelFormatter.lock) {
                    if (sessionToken != null) { AppLabelFormatter.sessionToken = sessionToken }
                    // The lock keeps the token, package name and timestamp consistent for readers
                    // that take the same lock.
                    if (pkg != null && pkg.isNotBlank()) { AppLabelFormatter.packageName = pkg }
                    AppLabelFormatter.updatedAt = SystemClock.elapsedRealtime()
                }
                if (pkg != null && pkg.isNotBlank()) {
                    MusicPlaybackState.sessionPins.pinPackage(this, pkg)
                }
                MusicPlaybackHub.requestUpdate(false, true)
            }
        }
        updateNotification(t, playing, art, info)
    }

    fun loadArtwork(t: Track?) {
        val handler = handler
        // No track, or one with an empty key, clears all artwork state and cancels any pending
        // request.
        if (t == null) {
            handler.removeCallbacks(restoreRunnable)
            fallbackTrack = null
            artworkKey = ""
            pendingArtworkKey = ""
            failedArtworkKey = ""
            artworkBitmap = null
            artwork = null
            return
        }
        val id = t.key
        if (id.isEmpty()) {
            handler.removeCallbacks(restoreRunnable)
            fallbackTrack = null
            artworkKey = ""
            pendingArtworkKey = ""
            failedArtworkKey = ""
            artworkBitmap = null
            artwork = null
            return
        }
        // A new key drops the old cover and request state; for the same key, an existing bitmap
        // means nothing is left to do.
        if (id != artworkKey) {
            artworkKey = id
            pendingArtworkKey = ""
            failedArtworkKey = ""
            artworkBitmap = null
            artwork = null
        } else if (artworkBitmap != null) return
        // 优先使用已缓存的封面
        val cachedBitmap = ArtworkLoader.getCachedEntry(id)?.bitmap
        if (cachedBitmap != null) {
            artworkBitmap = cachedBitmap
            pendingArtworkKey = ""
            failedArtworkKey = ""
            handler.removeCallbacks(restoreRunnable)
            fallbackTrack = null
            onArtworkLoaded(cachedBitmap, id)
            return
        }
        // A request for this key is already posted.
        if (pendingArtworkKey == id) return
        // 最近失败过的封面 30 秒内不再请求
        if (id == failedArtworkKey && SystemClock.elapsedRealtime() - failedArtworkAt < 30000L) return
        val title = t.title
        val artist = t.artist
        // Skips the request when CoverArtCache knows the title, has it marked as a miss, and
        // shouldFetch declines another fetch.
        if ((if (!CoverArtCache.hasTitle(title, artist)) false else CoverArtCache.isMissCached(CoverArtCache.cacheKey(title, artist))) &&
            !CoverArtCache.shouldFetch(this, title, artist)) return
        pendingArtworkKey = id
        fallbackTrack = t
        handler.removeCallbacks(restoreRunnable)
        // Removing before posting folds repeated calls within 64 ms into one request.
        handler.postDelayed(restoreRunnable, 64L)
    }

    fun onArtworkLoaded(bitmap: Bitmap, key: String) {
        val gen = artworkGeneration
        // A cover of at most 256 px on its longest side is used as it is, on the calling thread.
        if (maxOf(bitmap.width, bitmap.height) <= 256) {
            if (gen != artworkGeneration) return
            artwork = bitmap
            // The current track is tried first, then fallbackTrack; if neither has this key, the
            // cover is stored but not applied.
            val track = QueueHolder.trackAt(currentIndex)
                ?.takeIf { it.key == key }
                ?: fallbackTrack?.takeIf { it.key == key }
            if (track != null) applyArtwork(track, key, bitmap)
            return
        }
        // 大图放到后台线程缩小
        try {
            // Larger covers are scaled on the executor and handed back to the main thread, e.g.
            // 1024x512 gives scale 0.25 and a 256x128 result.
            executor.execute {
                // Scaled to at most 256 px on the longest side, then applied on the main thread.
                val scale = 256f / maxOf(bitmap.width, bitmap.height)
                val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
                handler.post(DeferredAction(this, key, gen, small))
            }
        } catch (e: Throwable) {
            // execute throws once the executor has been shut down; the track is then refreshed
            // with no new cover, and applyArtwork falls back to any matching stored artwork.
            Logger.log(e)
            if (gen == artworkGeneration) {
                val track = QueueHolder.trackAt(currentIndex)
                    ?.takeIf { it.key == key }
                if (track != null) applyArtwork(track, key, null)
            }
        }
    }

    fun applyArtwork(track: Track, key: String, art: Bitmap?) {
        val p = player
        // Only isPlaying counts here, not pendingPlay as in publishState.
        val playing = p?.isPlaying == true
        val pos = p?.currentPosition?.coerceAtLeast(0L) ?: 0L
        val realDur = p?.duration ?: 0L
        val dur = if (realDur > 0L) realDur else track.duration.coerceAtLeast(0L)
        val ti = LocalMusicUtils.displayInfo(track.title, track.artist)
        // Without a passed bitmap, the stored artwork is used when it belongs to this key.
        val art0 = art ?: artwork?.takeIf { artworkKey == key }
        updateMediaSession(track, playing, pos, dur, art0, ti)
        updateNotification(track, playing, art0, ti)
        val sessionToken = mediaSession?.sessionToken
        MusicPlaybackState.publish(
            ti.title,
            ti.artist,
            packageName,
            sessionToken,
            artworkBitmap?.takeIf { artworkKey == key },
            playing,
            true,
            key,
            dur,
            pos,
        )
        MusicPlaybackHub.requestUpdate(false, true)
    }

    fun scheduleProgressUpdate(playing: Boolean) {
        val handler = handler
        // Removing first keeps at most one progress task pending; a stopped player only cancels
        // it.
        handler.removeCallbacks(progressRunnable)
        if (playing) handler.post(progressRunnable)
    }

    // 下一首 ───────────────────────────────────────────────────────────

    fun skipNext() {
        val queue = QueueHolder.queue
        // An empty queue rewinds and pauses the player instead of moving.
        if (queue.isEmpty()) {
            resetPlayer()
            return
        }
        var nextIndex = 0
        when (currentPlayMode()) {
            PlayMode.LOOP_ONE -> {
                // A manual next in LOOP_ONE still advances; at the end of the queue it first tries
                // the next source, otherwise it wraps, e.g. index 4 of 5 goes to 0.
                if (currentIndex >= queue.lastIndex && switchToAdjacentFolder(isNext = true)) return
                nextIndex = (currentIndex + 1) % queue.size
            }
            PlayMode.SHUFFLE -> {
                // A shuffle order that no longer fits the queue size is rebuilt before use.
                if (shuffleOrder.size != QueueHolder.queue.size) reshuffleQueue()
                val order = shuffleOrder
                if (order.isNotEmpty()) {
                    nextIndex = if (order.size == 1) order[0]
                    else {
                        // The cursor wraps: with an order of size 4 and cursor 3, it moves to 0.
                        shuffleCursor = (shuffleCursor + 1) % order.size
                        order[shuffleCursor]
                    }
                }
            }
            PlayMode.SEQUENCE -> {
                if (currentIndex >= 0) {
                    if (currentIndex >= queue.lastIndex) {
                        // At the end in SEQUENCE, only sources after the current one are tried; if
                        // there is none, playback stops at the start of the current track.
                        if (switchToAdjacentFolder(isNext = false)) return
                        resetPlayer()
                        return
                    }
                    nextIndex = currentIndex + 1
                }
            }
            PlayMode.LOOP_ALL -> {
                if (currentIndex >= 0) {
                    // LOOP_ALL tries the next source (wrapping the source list) at the end of the
                    // queue, and otherwise wraps to index 0. With currentIndex -1, nextIndex stays
                    // 0.
                    nextIndex = if (currentIndex >= queue.lastIndex) {
                        if (switchToAdjacentFolder(isNext = true)) return
                        (currentIndex + 1) % queue.size
                    } else {
                        currentIndex + 1
                    }
                }
            }
        }
        // fromUser makes playAt load the track even when the UI already shows it.
        playAt(nextIndex, skipInitialSeek = false, fromUser = true)
    }

    fun skipPrevious() {
        val queue = QueueHolder.queue
        // Unlike skipNext, previous does not move to another source.
        if (queue.isEmpty()) return
        val p = player
        // 播放超过 3 秒时先回到本曲开头
        if (p != null && p.currentPosition > 3000L) {
            seekTo(0L)
            return
        }
        var prevIndex = 0
        when (currentPlayMode()) {
            PlayMode.SHUFFLE -> {
                if (shuffleOrder.size != QueueHolder.queue.size) reshuffleQueue()
                val order = shuffleOrder
                if (order.isNotEmpty()) {
                    if (order.size == 1) {
                        prevIndex = order[0]
                    } else {
                        shuffleCursor = when {
                            // The cursor wraps backward: from 0 it goes to the last entry of the
                            // order.
                            shuffleCursor <= 0 -> order.size - 1
                            else -> shuffleCursor - 1
                        }
                        prevIndex = order[shuffleCursor]
                    }
                }
            }
            PlayMode.SEQUENCE -> {
                // SEQUENCE does not wrap: at the first track, or with no track, previous does
                // nothing.
                if (currentIndex <= 0) return
                prevIndex = currentIndex - 1
            }
            else -> {
                if (currentIndex >= 0) {
                    // Other modes wrap from index 0 to the last index; with no current track they
                    // start at 0.
                    prevIndex = if (currentIndex == 0) queue.lastIndex else currentIndex - 1
                }
            }
        }
        playAt(prevIndex, skipInitialSeek = false)
    }

    // play
    fun playAt(index: Int, skipInitialSeek: Boolean = true, fromUser: Boolean = false) {
        // If the shared queue is empty, the whole library snapshot is used as the queue.
        var queue = QueueHolder.queue
        if (queue.isEmpty()) queue = ConnectionHub.snapshot.tracks
        if (queue.isEmpty()) return

        // 播放队列为空时用整个曲库作为队列
        if (QueueHolder.queue.isEmpty()) {
            QueueHolder.queue = queue
            reshuffleQueue()
        }

        // The index is clamped into range, e.g. 10 in a 5-track queue becomes 4.
        val idx = index.coerceIn(0, queue.lastIndex)
        val track = queue[idx]
        val p = player ?: return
        val trackId = track.key
        val uiCurrentId = PlaybackController.state.trackId
        // If a non-user request names the track already loaded (by key or by
        // ConnectionHub.matches), the player keeps its position and only resumes.
        if (!fromUser && p.isPrepared() && !uiCurrentId.isBlank() &&
            (trackId == uiCurrentId || ConnectionHub.matches(track, uiCurrentId))) {
            // 播放器里已是这首歌，不重新加载
            currentIndex = idx
            syncShuffleCursor()
            if (!p.isPlaying) p.play()
            LocalMusicUtils.recordPlayed(this, trackId)
            startForegroundNotification()
            publishState(false)
            scheduleProgressUpdate(p.isPlaying)
            return
        }

        currentIndex = idx
        syncShuffleCursor()
        val startPos = if (skipInitialSeek) LocalMusicUtils.savedPosition(this, trackId) else 0L
        // A saved position is used only when skipInitialSeek is set and it exceeds 1000 ms: 800 ms
        // starts at 0, while 45,000 ms resumes there.
        p.load(track.uri, if (startPos > 1000L) startPos else 0L, true)
        if (player?.isPlaying == true) pauseSeekCount = 0
        UserStateStore.ensureLoaded(this)
        LocalMusicUtils.recordPlayed(this, trackId)
        startForegroundNotification()
        playbackActive = true
        publishState(false)
        scheduleProgressUpdate(true)
        // The forced save makes the newly loaded track the resume point straight away.
        savePlaybackPosition(true)
    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs.coerceAtLeast(0L))
        // 让下一次进度广播一定发出
        lastProgressPermille = Int.MIN_VALUE
        publishState(progressOnly = true)
        val p = player
        val pos = (if (p != null) p.currentPosition else positionMs).coerceAtLeast(0L)
        // force pushes the session state even when the state and whole second are unchanged.
        updatePlaybackState(p?.isPlaying == true, pos, QueueHolder.trackAt(currentIndex) != null, true)
        savePlaybackPosition(true)
    }

    fun pushPlayModeState() {
        val state = PlaybackController.state
        val playMode = currentPlayMode()
        // Republishes only when the mode differs from what PlaybackController already holds.
        if (state.playMode == playMode) return
        PlaybackController.publish(state.copy(playMode = playMode))
    }

    /** 保存续播进度；非强制时最多每 8 秒异步写一次位置。 */
    fun savePlaybackPosition(force: Boolean) {
        // Nothing is saved without a current track or a player.
        val cur = QueueHolder.trackAt(currentIndex) ?: return
        val p = player ?: return
        val pos = p.currentPosition
        val now = SystemClock.uptimeMillis()
        // Example: last save at 10,000 ms, call at 15,000 ms gives 5,000 < 8,000, so an unforced
        // save is skipped; forced saves ignore the limit and reset it.
        if (!force && now - lastSaveUptime < 8000L) return
        lastSaveUptime = now
        // Unforced saves write only the position, asynchronously and only when remember_position
        // is on; forced saves write the track, queue, duration, index and fallback flag through
        // saveResume.
        if (!force) {
            if (applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                    .getBoolean("remember_position", true)) {
                UserStateStore.runAsync("写续播进度失败", UpdateResumePosition(applicationContext, pos.coerceAtLeast(0L)))
            }
            return
        }
        // Falls back to the track's stored duration while the player reports none.
        val dur = player?.duration?.takeIf { it > 0L } ?: cur.duration
        LocalMusicUtils.saveResume(this, cur, pos, QueueHolder.queue, dur, currentIndex, restoredFromSaved)
    }

    fun restorePlayback(autoPlay: Boolean): Boolean {
        // With remember_position off, nothing is restored.
        if (!applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                .getBoolean("remember_position", true)) return false
        val p = player ?: return false
        // Already loaded: autoPlay resumes the current track, and true is returned either way.
        if (p.isPrepared() && currentIndex >= 0) {
            if (autoPlay) {
                p.play()
                scheduleProgressUpdate(true)
                startForegroundNotification()
                publishState(false)
            }
            return true
        }
        // 用户状态仍在加载：稍后重试，最多 8 次
        if (UserStateStore.isLoading()) {
            if (!restoreRetryScheduled) {
                restoreRetryScheduled = true
                restoreRetryCount = 8
                restoreRetryApply = autoPlay
            } else {
                restoreRetryApply = restoreRetryApply || autoPlay
            }
            if (restoreRetryCount <= 0) {
                restoreRetryScheduled = false
                restoreRetryCount = 0
                restoreRetryApply = false
                handler.removeCallbacks(restoreRetryRunnable)
                return false
            }
            restoreRetryCount--
            UserStateStore.ensureLoaded(this)
            handler.removeCallbacks(restoreRetryRunnable)
            handler.postDelayed(restoreRetryRunnable, 400L)
            return false
        }
        restoreRetryScheduled = false
        restoreRetryCount = 0
        restoreRetryApply = false
        handler.removeCallbacks(restoreRetryRunnable)
        val snapshot = (if (!applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                .getBoolean("remember_position", true)) null else UserStateStore.readResume(this)) ?: run {
            // A null resume while the store is still loading is handed back to the retry branch
            // above by calling again.
            if (UserStateStore.isLoading()) return restorePlayback(autoPlay)
            return false
        }
        val library = ConnectionHub.snapshot.tracks

        // 按保存的队列在曲库中匹配
        val resolved = ConnectionHub.resolveTracks(library, snapshot.trackIds)
        val libraryTrack = ConnectionHub.findTrack(snapshot.trackId, library)
        val savedTrack = snapshot.toTrack()
        var trackToQueue: List<Track> = resolved
        var depth = false
        if (resolved.isEmpty()) {
            // 队列匹配不到时退回到单曲，曲库加载后再扩回完整队列
            val fallbackTrack = libraryTrack ?: savedTrack
            var candidates = library
            if (libraryTrack == null) {
                candidates = if (fallbackTrack != null) listOf(fallbackTrack) else emptyList()
            }
            // The flag marks a one-track fallback whose saved queue was larger or came from the
            // library, so expandQueueFromLibrary widens it later.
            depth = libraryTrack == null && fallbackTrack != null && candidates.size == 1 &&
                (snapshot.fromLibrary || snapshot.trackIds.size > 1)
            trackToQueue = candidates
        }

        if (trackToQueue.isEmpty()) return false

        // Start at the saved track; if no entry matches, only a one-track fallback made from the
        // saved snapshot starts at 0, and any other case aborts the restore.
        val startIndex = trackToQueue.indexOfFirst {
            ConnectionHub.matches(it, snapshot.trackId)
        }.takeIf { it >= 0 } ?: if (trackToQueue.size == 1 && libraryTrack == null && savedTrack != null) 0 else return false

        // A restored queue has no source list, so skipping past its end does not move to another
        // folder, artist or album.
        repeatMode = RepeatMode.NONE
        sourceKeys = emptyList()
        sourceIndex = -1
        QueueHolder.queue = trackToQueue
        restoredFromSaved = depth
        reshuffleQueue()

        currentIndex = startIndex
        syncShuffleCursor()
        val target = trackToQueue[startIndex]
        // A per-track saved position is preferred; otherwise the snapshot's position is used.
        var startPos = LocalMusicUtils.savedPosition(this, target.key)
        if (startPos <= 0L) startPos = snapshot.position
        p.load(target.uri, startPos.coerceAtLeast(0L), autoPlay)
        val dur = snapshot.duration.takeIf { it > 0L } ?: target.duration
        // Saved again so the resume record matches the queue actually installed and carries the
        // fallback flag.
        LocalMusicUtils.saveResume(
            this,
            target,
            startPos.coerceAtLeast(0L),
            QueueHolder.queue,
            dur,
            currentIndex,
            depth,
        )

        if (autoPlay) {
            playbackActive = true
            scheduleProgressUpdate(true)
            startForegroundNotification()
        }
        publishState(false)
        return true
    }

    /**
     * 从单曲恢复后，曲库加载完成时把续播队列扩回完整队列，
     * 并保持当前播放曲目的位置。
     */
    fun expandQueueFromLibrary(library: Snapshot) {
        // Acts only after a one-track fallback restore, and only once the library has tracks.
        if (!restoredFromSaved) return
        if (library.tracks.isEmpty()) return
        if (UserStateStore.isLoading()) {
            scheduleRestoreRetry()
            return
        }
        val remember = applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
            .getBoolean("remember_position", true)
        val snapshot = (if (remember) UserStateStore.readResume(this) else null)
            ?: run {
                if (UserStateStore.isLoading()) {
                    scheduleRestoreRetry()
                } else {
                    restoredFromSaved = false
                    cancelLibraryRetry()
                }
                return
            }
        var expanded = library.tracks
        // A library-based resume uses the whole library; otherwise the saved ids are resolved, and
        // a saved queue of one id leaves nothing to widen.
        if (!snapshot.fromLibrary) {
            if (snapshot.trackIds.size <= 1) {
                restoredFromSaved = false
                cancelLibraryRetry()
                return
            }
            expanded = ConnectionHub.resolveTracks(expanded, snapshot.trackIds)
        }
        // With one track or fewer, a running scan leaves the flag set so a later snapshot can
        // retry; otherwise expansion stops.
        if (expanded.size <= 1) {
            if (ConnectionHub.scanning.get()) return
            restoredFromSaved = false
            cancelLibraryRetry()
            return
        }
        // The track now playing is located first, then the saved track, so playback stays on the
        // same song in the wider queue.
        val curId = QueueHolder.trackAt(currentIndex)?.key
            ?.takeUnless { it.isBlank() } ?: snapshot.trackId
        val newIndex = expanded.indexOfFirst {
            ConnectionHub.matches(it, curId)
        }.takeIf { it >= 0 } ?: expanded.indexOfFirst {
            ConnectionHub.matches(it, snapshot.trackId)
        }.takeIf { it >= 0 }
        // Not found while a scan is running: the flag stays set and a later snapshot tries again.
        if (newIndex == null) {
            if (!ConnectionHub.scanning.get()) {
                restoredFromSaved = false
                cancelLibraryRetry()
            }
            return
        }
        // The player is not reloaded; only the queue, index and shuffle order change around the
        // track that is already playing.
        QueueHolder.queue = expanded
        restoredFromSaved = false
        cancelLibraryRetry()
        reshuffleQueue()
        currentIndex = newIndex
        syncShuffleCursor()
        val cur = QueueHolder.trackAt(currentIndex)
        if (cur != null) {
            val p = player
            // The live player position is saved when available, otherwise the snapshot's position.
            val pos = if (p != null) p.currentPosition.coerceAtLeast(0L) else snapshot.position
            LocalMusicUtils.saveResume(
                this,
                cur,
                pos,
                expanded,
                cur.duration,
                currentIndex,
                false,
            )
        }
        Logger.log("续播队列已按曲库扩回 ${expanded.size} 首")
    }

    /**
     * 当前队列来自文件夹、歌手或专辑时，切换到后面第一个有曲目的来源并从头播放。
     * @param isNext true 时可以绕回列表开头，false 时只向后查找
     * @return 已切换到新的来源时为 true
     */
    fun switchToAdjacentFolder(isNext: Boolean): Boolean {
        if (repeatMode == RepeatMode.NONE || sourceKeys.isEmpty()) return false
        if (sourceIndex < 0 || sourceIndex >= sourceKeys.size) return false
        val size = sourceKeys.size
        // Example with 5 sources and sourceIndex 1: isNext checks keys 2, 3, 4, 0 and finally 1
        // itself, while !isNext checks only 2, 3 and 4.
        val steps = if (isNext) size else size - sourceIndex - 1
        if (steps <= 0) return false
        // Folder nesting checks apply only in FOLDER mode; the other modes compare keys as stored.
        val currentKey = if (repeatMode == RepeatMode.FOLDER) sourceKeys[sourceIndex] else ""
        val currentFolder = if (currentKey.isNotEmpty()) normalizePath(currentKey) else ""
        for (step in 1..steps) {
            val keyIndex = (sourceIndex + step) % size
            val key = sourceKeys[keyIndex]
            if (currentFolder.isNotEmpty()) {
                // 跳过当前文件夹的子文件夹和上级文件夹
                val candidate = normalizePath(key)
                // With current folder /music/a, /music/a/b (inside it) and /music (above it) are
                // skipped, but /music/ab is kept because it does not start with /music/a/.
                if (isInFolder(key, currentFolder) || (candidate.isNotEmpty() && isInFolder(currentKey, candidate))) continue
            }
            val tracks: List<Track> = when (repeatMode) {
                RepeatMode.NONE -> emptyList()
                RepeatMode.FOLDER -> ConnectionHub.tracksInFolder(key)
                RepeatMode.ARTIST -> ConnectionHub.snapshot.tracks.filter {
                    // Tracks with a blank artist are grouped under "—", matching the keys used for
                    // sources.
                    it.artist.ifBlank { "—" } == key
                }
                RepeatMode.ALBUM -> {
                    val album = LocalMusicUtils.parseAlbumKey(key)
                    if (album == null) {
                        emptyList()
                    } else {
                        ConnectionHub.snapshot.tracks.filter {
                            it.artist.ifBlank { "—" } == album.first &&
                                it.album.ifBlank { "—" } == album.second
                        }
                    }
                }
            }
            if (tracks.isNotEmpty()) {
                // Returns before any state changes if there is no player to play the new source.
                if (player == null) return false
                sourceIndex = keyIndex
                QueueHolder.queue = tracks
                restoredFromSaved = false
                cancelLibraryRetry()
                reshuffleQueue()
                playAt(0, skipInitialSeek = false, fromUser = true)
                return true
            }
        }
        return false
    }

    fun resetPlayer() {
        // Leaves the track loaded, rewound to 0 and paused, and stops progress ticks.
        player?.seekTo(0L)
        player?.pause()
        scheduleProgressUpdate(false)
        publishState(false)
    }

    /**
     * Clears the retry state of scheduleRestoreRetry, including the round counter, so the next
     * retry starts with full budgets.
     */
    fun cancelLibraryRetry() {
        retryScheduled = false
        retryCount = 0
        retryAttempts = 0
        handler.removeCallbacks(retryRunnable)
    }

    /** 等待用户状态加载完成后再扩回队列：每 400ms 重试 8 次，之后最多再隔 1.5 秒重来 3 轮。 */
    fun scheduleRestoreRetry() {
        UserStateStore.ensureLoaded(this)
        // The first call of a round fills 8 tries; later calls in the same round keep using the
        // remaining count.
        if (!retryScheduled) {
            retryScheduled = true
            retryCount = 8
        }
        val remaining = retryCount
        val handler = handler
        // After 8 tries 400 ms apart, a 1500 ms restart is posted and the next call fills a new
        // round; after 3 restarts no more are posted until cancelLibraryRetry resets
        // retryAttempts.
        if (remaining <= 0) {
            retryScheduled = false
            if (retryAttempts < 3) {
                retryAttempts += 1
                handler.removeCallbacks(retryRunnable)
                handler.postDelayed(retryRunnable, 1500L)
            }
            return
        }
        retryCount = remaining - 1
        handler.removeCallbacks(retryRunnable)
        handler.postDelayed(retryRunnable, 400L)
    }

    fun applyPendingQueue() {
        // Only the registered live instance with a player applies a queue; getAndSet takes the
        // queue atomically so it is applied once.
        if (instance !== this || player == null) return
        val pending = pendingQueue.getAndSet(null) ?: return
        val keys = pending.sourceKeys
        val kind = pending.sourceKind
        if (keys.isNotEmpty() && kind != RepeatMode.NONE) {
            repeatMode = kind
            sourceKeys = keys
            // An out-of-range source index is clamped, e.g. 7 with 3 keys becomes 2.
            sourceIndex = pending.sourceIndex.coerceIn(0, keys.lastIndex)
        } else {
            repeatMode = RepeatMode.NONE
            sourceKeys = emptyList()
            sourceIndex = -1
        }
        QueueHolder.queue = pending.tracks
        restoredFromSaved = false
        cancelLibraryRetry()
        reshuffleQueue()
        val last = pending.tracks.lastIndex
        // An empty pending list gives index 0, and playAt then falls back to the library because
        // the shared queue is empty.
        playAt(pending.startIndex.coerceIn(0, if (last < 0) 0 else last))
    }

    fun setPlayMode(mode: PlayMode) {
        // apply() writes the mode asynchronously, but the in-memory preferences already return it
        // to currentPlayMode.
        applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
            .edit().putString("play_mode", mode.name).apply()
        // Entering SHUFFLE builds a new order for the current queue.
        if (mode == PlayMode.SHUFFLE) {
            reshuffleQueue()
        }
    }

    fun cyclePlayMode() {
        // The cycle is LOOP_ALL, LOOP_ONE, SHUFFLE, SEQUENCE, then back to LOOP_ALL.
        setPlayMode(when (currentPlayMode()) {
            PlayMode.LOOP_ALL -> PlayMode.LOOP_ONE
            PlayMode.LOOP_ONE -> PlayMode.SHUFFLE
            PlayMode.SHUFFLE -> PlayMode.SEQUENCE
            PlayMode.SEQUENCE -> PlayMode.LOOP_ALL
        })
    }

    fun reshuffleQueue() {
        // Outside SHUFFLE the order is dropped, so the skip methods use plain index arithmetic.
        if (currentPlayMode() != PlayMode.SHUFFLE) {
            if (shuffleOrder.isNotEmpty()) shuffleOrder = intArrayOf()
            shuffleCursor = -1
            return
        }
        val size = QueueHolder.queue.size
        shuffleOrder = IntArray(size) { it }
        // Fisher–Yates shuffle: each slot from the end swaps with a random slot at or before it,
        // e.g. size 3 gives one of the 6 orders of 0, 1, 2.
        for (offset in size - 1 downTo 1) {
            val j = ThreadLocalRandom.current().nextInt(offset + 1)
            val temp = shuffleOrder[offset]
            shuffleOrder[offset] = shuffleOrder[j]
            shuffleOrder[j] = temp
        }
        // The cursor is set to the current track's place in the new order.
        syncShuffleCursor()
    }

    fun syncShuffleCursor() {
        if (shuffleOrder.isEmpty()) {
            shuffleCursor = -1
            return
        }
        // If the current index is not in the order (for example -1), the cursor starts at 0.
        val current = shuffleOrder.indexOf(currentIndex)
        shuffleCursor = when {
            current >= 0 -> current
            else -> 0
        }
    }

    fun scheduleProgressTick() = Unit

    /** Failed tracks skipped in a row; stops the skipping once every queued track has failed. */
    var errorSkips = 0

    /** What the engine reports: state changes republish, an ended track moves on by the play mode. */
    val playerCallback = object : MusicPlayer.Callback {
        override fun onReady() {
            // A track that becomes ready ends any run of error skips.
            errorSkips = 0
            publishState(false)
            scheduleProgressUpdate(player?.isPlaying == true || player?.pendingPlay == true)
        }

        override fun onError(message: String) {
            Logger.log("本地音乐播放失败: $message")
            // Example with a 3-track queue: the first two failures skip ahead, and the third
            // rewinds and pauses.
            errorSkips++
            if (errorSkips < QueueHolder.queue.size) {
                skipNext()
            } else {
                errorSkips = 0
                resetPlayer()
            }
        }

        override fun onSource(source: String) {
            Logger.log("本地音乐改用 ExoPlayer: $source")
        }

        override fun onPlayingChanged(playing: Boolean) {
            // Play-state changes trigger the full publish, including notification and snapshot.
            publishState(false)
            scheduleProgressUpdate(playing)
        }

        override fun onPlaybackStateChanged(playing: Boolean) {
            // Playback-state events only send the throttled progress update.
            publishState(true)
            scheduleProgressUpdate(playing)
        }

        override fun onCompletion() {
            // On completion LOOP_ONE replays the same track; every other mode goes through
            // skipNext's rules.
            if (currentPlayMode() == PlayMode.LOOP_ONE) {
                player?.seekTo(0L)
                player?.play()
                publishState(false)
            } else {
                skipNext()
            }
        }
    }

    companion object {
        const val CHANNEL_ID = "local_music_playback"
        const val NOTIFICATION_ID = 1280136531
        const val ACTION_PLAY_QUEUE = "com.fenvevia.qiangu.launcher.localmusic.PLAY_QUEUE"

        /**
         * Set in onCreate and cleared in onDestroy only by the same instance; volatile so other
         * threads see the current service.
         */
        @Volatile var instance: LocalMusicPlaybackService? = null
            private set

        var appContext: Context? = null

        /** 等待 ACTION_PLAY_QUEUE 接手的播放队列。 */
        val pendingQueue = AtomicReference<QueueSnapshot?>(null)
        // null = 没有待处理的恢复请求；true = 恢复后自动播放。
        var pendingAutoPlay: Boolean? = null
        /**
         * Guards pendingAutoPlay between handleIntent and onDestroy.
         */
        val restoreLock = Any()
        var restoreInProgress = false
        var restoreAttempts = 0
        val mainHandler = Handler(Looper.getMainLooper())
        val taskLimiter = LauncherTask2(20)

        @JvmStatic
        fun normalizePath(path: String): String {
            // After ConnectionHub.normalize, trailing slashes and backslashes are removed and the
            // path is lowercased with Locale.ROOT, so paths compare without case; a result such as
            // "/Music/Rock/" becomes "/music/rock".
            return ConnectionHub.normalize(path).trimEnd('/', '\\').lowercase(Locale.ROOT)
        }

        /** filePath 位于 folderPath（已规范化）之下时返回 true。 */
        @JvmStatic
        fun isInFolder(filePath: String, folderPath: String): Boolean {
            if (folderPath.isEmpty()) return false
            val nt = normalizePath(filePath)
            if (nt.isEmpty()) return false
            // A path no longer than the folder cannot be inside it, so a folder is not counted as
            // inside itself.
            if (nt.length <= folderPath.length) return false
            return nt.startsWith("$folderPath/")
        }

        /**
         * 从播放队列中移除曲目，并修正当前播放位置和随机顺序；
         * 删除的是正在播放的曲目时按播放模式接着播放或停止。
         */
        @JvmStatic
        fun removeTrackFromQueue(service: LocalMusicPlaybackService, track: Track) {
            val queue = QueueHolder.queue
            // The track is located by ConnectionHub.matches on its key, not by object identity.
            val trackIndex = queue.indexOfFirst {
                ConnectionHub.matches(it, track.key)
            }
            // 曲目不在队列里，但正在播放：重新加载当前位置或停止
            if (trackIndex < 0) {
                // A track outside the queue that is still the one shown as playing is reloaded at
                // the current index, or playback stops and its resume record is cleared.
                if (ConnectionHub.matches(track, PlaybackController.state.trackId)) {
                    val qs = queue.size
                    val qc = service.currentIndex
                    if (qc in 0 until qs) {
                        service.playAt(qc, skipInitialSeek = false, fromUser = true)
                    } else {
                        service.player?.stop()
                        service.resetPlayer()
                        UserStateStore.clearResume(service, track)
                    }
                }
                return
            }
            val filteredList = ArrayList<Track>(queue.size - 1)
            for (i in queue.indices) {
                if (i != trackIndex) filteredList.add(queue[i])
            }
            // Counts as the current track if it sits at currentIndex or is the track the
            // controller shows.
            val deletedCurrent = trackIndex == service.currentIndex ||
                ConnectionHub.matches(track, PlaybackController.state.trackId)
            QueueHolder.queue = filteredList

            val isShuffle = service.currentPlayMode() == PlayMode.SHUFFLE
            val oldOrder = service.shuffleOrder
            val newSize = QueueHolder.queue.size
            var nextIndex: Int? = null
            if (!isShuffle) {
                if (oldOrder.isNotEmpty()) service.shuffleOrder = intArrayOf()
                service.shuffleCursor = -1
            } else if (newSize > 0 && oldOrder.size == newSize + 1) {
                // 随机顺序里被删曲目之后的那一首
                val removedPos = oldOrder.indexOf(trackIndex)
                // The entry after the removed one in the old order, wrapping to the first entry
                // when the removed one was last.
                var following = when {
                    removedPos < 0 -> -1
                    removedPos >= oldOrder.size - 1 -> oldOrder[0]
                    else -> oldOrder[removedPos + 1]
                }
                // 去掉被删的下标，后面的下标前移一位
                val rewritten = IntArray(newSize)
                var writeIdx = 0
                for (pos in oldOrder) {
                    if (pos == trackIndex) continue
                    if (writeIdx >= newSize) break
                    // Example: old order [2,0,3,1] with index 0 removed gives [1,2,0]; the
                    // following entry 3 becomes 2, and nextIndex is set to 2.
                    rewritten[writeIdx++] = if (pos > trackIndex) pos - 1 else pos
                }
                // A count mismatch means the old order did not match the queue, so a new one is
                // built.
                if (writeIdx != newSize) {
                    service.reshuffleQueue()
                } else {
                    service.shuffleOrder = rewritten
                    if (following >= 0 && following != trackIndex) {
                        if (following > trackIndex) following -= 1
                        if (following in 0 until newSize) nextIndex = following
                    }
                }
            } else {
                service.reshuffleQueue()
            }

            if (filteredList.isEmpty()) {
                // 队列删空：尝试切到下一个来源，否则停止
                val continued = when (service.currentPlayMode()) {
                    // An emptied queue in SHUFFLE stops instead of moving to another source.
                    PlayMode.SHUFFLE -> false
                    PlayMode.SEQUENCE -> service.switchToAdjacentFolder(isNext = false)
                    else -> service.switchToAdjacentFolder(isNext = true)
                }
                if (!continued) {
                    service.currentIndex = -1
                    service.shuffleOrder = intArrayOf()
                    service.shuffleCursor = -1
                    service.player?.stop()
                    service.resetPlayer()
                    UserStateStore.clearResume(service, track)
                }
            } else if (!deletedCurrent) {
                // Removing a track before the current one shifts the current index down by one.
                if (trackIndex < service.currentIndex) {
                    service.currentIndex -= 1
                }
                service.syncShuffleCursor()
            } else if (nextIndex != null) {
                service.playAt(nextIndex, skipInitialSeek = false, fromUser = true)
            } else if (trackIndex <= filteredList.lastIndex) {
                service.playAt(trackIndex, skipInitialSeek = false, fromUser = true)
            } else {
                // 删除的是最后一首
                when (service.currentPlayMode()) {
                    // The removed track was last in SEQUENCE with no later source: the new last
                    // track is loaded paused at 0 and saved as the resume point.
                    PlayMode.SEQUENCE -> {
                        if (!service.switchToAdjacentFolder(isNext = false)) {
                            val last = filteredList.lastIndex
                            service.currentIndex = last
                            service.syncShuffleCursor()
                            service.player?.load(filteredList[last].uri, 0L, false)
                            service.publishState(false)
                            service.scheduleProgressUpdate(false)
                            service.savePlaybackPosition(true)
                        }
                    }
                    else -> {
                        if (!service.switchToAdjacentFolder(isNext = true)) {
                            // Other modes try the next source and otherwise wrap to the first
                            // track.
                            service.playAt(0, skipInitialSeek = false, fromUser = true)
                        }
                    }
                }
            }
        }
    }
}
