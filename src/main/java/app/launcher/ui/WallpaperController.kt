/*
 * Drives the launcher's desktop wallpaper. The chosen file is kept in the "wallpaper_path"
 * preference. Still images are shown in two stacked ImageViews inside a frame placed behind the
 * activity content, and when dynamic mode is on, videos play through a VideoWallPlayer in the same
 * frame. onResume and onPause register the upload receiver, restore or resume the wallpaper and
 * cancel timers on the activity's main handler, while loading, decoding, video caching and listing
 * run on the activity's ioExecutor through task objects that call back here. Swipes and timed
 * switches share the busy flag, the swipe fields and the switchCount retry counter, and the busy
 * and swipe state is reported to GearboxStateStore.
 */
package app.launcher.ui

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.boot.GearboxStateStore
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.fileimport.DismissListener
import app.fileimport.FileImportController
import app.fileimport.JourneyUiCallback
import app.fileimport.LauncherBiFunction
import app.launcher.task.LauncherTask
import app.localmusic.BackgroundTask
import app.localmusic.KeyMatcher
import app.localmusic.LauncherTask2
import app.localmusic.MultiActionReceiver
import app.localmusic.VideoCacheTask
import app.tasks.ui.UiActionRunnable
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.WallpaperUploadService
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger

/**
 * Binds to one MainActivity. viewProvider returns the root view that holds the wallpaper count and
 * status labels, or null; each use casts its result to View, so it must return a View or null.
 */
class WallpaperController(val activity: MainActivity, val viewProvider: () -> Any?) {
    /**
     * True between onResume and onPause. Auto switching, prefetching and most recovery steps do
     * nothing while it is false.
     */
    var active = false
    /**
     * Retry counter for scheduleNextSwitch's back-off. Callers raise it before scheduling,
     * resetSwitchCount clears it, and onResume sets it back to 0 once it reaches 8 so retries can
     * start again.
     */
    var switchCount = 0
    /**
     * Path for the delayed start posted by scheduleDelayedPlay; null or blank means nothing is
     * queued.
     */
    var pendingPath: String? = null
    @Volatile
    var bitmapShown = false
    /**
     * Path of the image a running switch is loading. It is cleared when the switch commits, is
     * cancelled in onPause, or a video fails.
     */
    var lastSetPath: String? = null
    /**
     * Key skipped after the most recent video failure. onVideoPlayFailed reads it before
     * overwriting it, so the next replacement avoids both the old and the new failing file.
     */
    var lastKey: String? = null
    /**
     * Canonical form of the saved path at the moment applyVideoWallpaper ran. isCurrentWallpaper
     * compares against it to tell whether the video on screen still belongs to the saved choice.
     */
    var wallpaperKey: String? = null
    /**
     * Absolute path of the file last handed to the player by applyVideoWallpaper, which is either
     * the source video or its optimized copy.
     */
    var previewPath: String? = null
    /**
     * Canonical path of the optimized copy that onOptimizedVideoReady swapped into playback, so
     * the same copy is not started twice. It is cleared whenever a new video is applied.
     */
    var playedKey: String? = null
    var pendingRetries = 0
    /** Set until the first video of this start has been played; that one waits for the desktop to settle. */
    var coldBootPending = true
    /**
     * Asks the next onResume to move on to the next wallpaper when several can rotate;
     * applyStaticWallpaper and the paths that turn dynamic mode off clear it.
     */
    var resumePending = false
    /**
     * Null while not registered. onResume creates and registers it once, and onPause unregisters
     * it and drops it.
     */
    var uploadReceiver: MultiActionReceiver? = null
    /**
     * Uptime in milliseconds of the last count made by getCounts. Together with the two cached
     * counts it forms a 3 second cache.
     */
    var lastCheckTime = 0L
    /**
     * Last listing from getWallpaperFiles, reused for 5 seconds after cachedAt; resetCache drops
     * it.
     */
    var cachedFiles: List<File>? = null
    var cachedAt = 0L
    /**
     * Width in pixels measured when a swipe starts. slideTransition reuses it so the slide covers
     * the same distance; 0 means not measured, and commitSwipe sets it back to 0.
     */
    var slideWidth = 0
    /**
     * Frame created by ensureOverlayViews that holds both image views and the video texture view.
     */
    var container: FrameLayout? = null
    /**
     * Upper image view, which shows the visible wallpaper.
     */
    var currentView: ImageView? = null
    /**
     * Lower image view. It receives the incoming picture during swipes and slides, and is
     * otherwise kept transparent and empty.
     */
    var nextView: ImageView? = null
    var displayView: ImageView? = null
    @Volatile
    var busy = false
    /**
     * 0 when no swipe is in progress; otherwise the offset passed to switchByOffset, whose sign
     * gives the direction.
     */
    var swipeDirection = 0
    var swipePath: String? = null
    /**
     * True once the incoming wallpaper for the current swipe can be committed.
     */
    var swipeReady = false
    /**
     * Records that finishPendingSwipe was asked to commit before the incoming image was ready.
     */
    var swipeDone = false
    /**
     * True when the swipe target is committed through applyStaticWallpaper instead of the sliding
     * image pair; switchByOffset chooses this for video files and for dynamic mode.
     */
    var swipeCached = false
    var hasWallpaper = false
    var uploadDialog: FileImportController? = null
    var alertDialog: AppDialog? = null
    /**
     * Guards openManageList so that a second listing does not start while one is pending.
     */
    var refreshScheduled = false
    /**
     * Raised by reset. openManageList keeps the value from its start and clears refreshScheduled
     * after a failed thread start only when the value is unchanged.
     */
    var generation = 0
    /**
     * -1 means unknown, which makes getCounts list the files again.
     */
    var cachedImageCount = -1
    var cachedVideoCount = -1
    val videoView = VideoWallPlayer(activity)
    /**
     * Created on first use; every access casts the value to an LruCache from path string to
     * Bitmap.
     */
    val bitmapCache = lazy(WallpaperActionLambda(this, 11))
    /**
     * Each runnable is a single instance, so removeCallbacks can drop an earlier post before the
     * same runnable is posted again.
     */
    val refreshRunnable = WallpaperTask2(this, 1)
    /**
     * Raised once per image load started by applyPath, so each request carries a new, larger id.
     */
    val downloadCounter = AtomicInteger(0)
    val autoSwitchRunnable = WallpaperTask2(this, 2)
    var resumeEnabled = true
    val playRunnable = WallpaperTask2(this, 3)
    val hideRunnable = WallpaperTask2(this, 4)
    val showRunnable = WallpaperTask2(this, 5)
    val nextRunnable = WallpaperTask2(this, 6)

    /**
     * The provider's result is cast, so any value other than a View or null throws
     * ClassCastException here.
     */
    fun getView(): View? = viewProvider.invoke() as View?

    /** The desktop that shows the wallpaper. */
    val host: MainActivity get() = activity

    /**
     * Dismisses the manage and upload dialogs and drops pending manage requests. Raising
     * generation marks a manage listing that has already started as stale for openManageList's
     * failure path.
     */
    fun reset() {
        activity.pendingManageDialog = false
        activity.pendingManageList = false
        generation++
        activity.mainHandler.removeCallbacks(refreshRunnable)
        refreshScheduled = false
        if (uploadDialog != null) {
            uploadDialog!!.dismissDialog()
            uploadDialog = null
        }
        if (alertDialog != null) {
            alertDialog!!.dismiss()
            alertDialog = null
        }
    }

    /**
     * Both count labels get the same image and video counts, and the path label shows the
     * wallpaper folder. With null counts getCounts is used, which lists storage again once its 3
     * second cache has expired.
     */
    fun updateCountLabels(root: View, counts: Pair<Int, Int>?) {
        val c = counts ?: getCounts()
        val countText = activity.getString(R.string.wallpaper_count, c.first, c.second)
        val countLabel = root.findViewById<View?>(2131297721)?.findViewById<TextView?>(2131298017)
        countLabel?.text = countText
        val countView = root.findViewById<TextView?>(R.id.rightCount)
        countView?.text = countText
        val hintView = root.findViewById<TextView?>(R.id.rightPath)
        hintView?.text = activity.getString(R.string.wallpaper_path, DialogHelper.displayPath(activity, "/storage/emulated/0/QGZM/Wallpapers"))
    }

    /**
     * Shows the status header and label. When show is false, the label text is replaced by the
     * adb_autostart_unknown string.
     */
    fun showCountLabel(root: View, show: Boolean) {
        val card = root.findViewById<View?>(R.id.tv_wallpaper) ?: return
        val header = card.findViewById<View?>(R.id.tv_sync)
        val label = card.findViewById<TextView?>(R.id.wallpaperStatus)
        header?.visibility = View.VISIBLE
        label?.visibility = View.VISIBLE
        if (!show && label != null) {
            label.text = activity.getString(R.string.adb_autostart_unknown)
        }
    }

    /**
     * Posts to the view's queue, so the labels and thumbnail are refreshed after the work already
     * queued on the UI thread.
     */
    fun refreshLater(root: View) {
        root.post {
            updateCountLabels(root, null)
            loadPreviewThumb(root)
        }
    }

    /**
     * The thumbnail is visible only while the upload service runs or its switch is checked. The
     * image is requested on ioExecutor only when the service is running and a local IP address is
     * known; otherwise the preview is emptied.
     */
    fun loadPreviewThumb(root: View) {
        val card = root.findViewById<View?>(R.id.tv_wallpaper)
        val thumb = card?.findViewById<FrameLayout?>(R.id.wallpaperPreviewThumb)
        val preview = card?.findViewById<ImageView?>(R.id.wallpaperPreview)
        if (thumb == null || preview == null) return
        val uploadSwitch = root.findViewById<CompoundButton?>(R.id.wallpaperUploadSwitch)
        val wantShow = uploadSwitch?.isChecked == true
        val running = LauncherHelper.isWallpaperUploadActive(activity)
        if (!running && !wantShow) {
            thumb.visibility = View.GONE
            preview.visibility = View.GONE
            preview.setImageDrawable(null)
            return
        }
        thumb.visibility = View.VISIBLE
        preview.visibility = View.VISIBLE
        val host = LauncherHelper.getLocalIpAddress(activity)
        val url = if (host != null) "http://$host:${WallpaperUploadService.configuredPort()}/" else null
        if (running && url != null) {
            // The size is the dimension minus 8, clamped to 72..200 pixels. A 48 px dimension
            // gives 40 and then 72; a 300 px one gives 200.
            val size = (root.resources.getDimensionPixelSize(R.dimen.wallpaper_mode_frame_text_min_height) - 8).coerceIn(72, 200)
            val request = BackgroundTask(url, size, this, root, thumb, preview)
            activity.ioExecutor.execute(request)
        } else {
            preview.setImageDrawable(null)
        }
    }

    /**
     * Dropped while busy, so a request made during a running load is ignored. The path is saved
     * first, so the load task and later resumes see the new choice.
     */
    fun applyStaticWallpaper(path: String) {
        if (!activity.isHostActive() || busy) return
        savePath(path)
        resumePending = false
        setBusy(true)
        lastSetPath = path
        activity.ioExecutor.execute(WallpaperTask(this, path, 2))
    }

    /**
     * commit writes synchronously, so code that reads the preference right after this call sees
     * the new path.
     */
    fun savePath(path: String) {
        activity.prefs().edit().putString("wallpaper_path", path).commit()
    }

    /**
     * Drops all video state and releases the player. The texture view is hidden and its transform
     * set back to identity, so the next video starts without the old scaling.
     */
    fun clearState() {
        wallpaperKey = null
        previewPath = null
        playedKey = null
        videoView.cancelRetry()
        videoView.autoStart = false
        videoView.videoPath = null
        videoView.preparedPath = null
        videoView.ready = false
        videoView.retryCount = 0
        videoView.firstFrame = false
        videoView.startPositionMs = 0L
        videoView.sourceTag = null
        videoView.onPrepared = null
        videoView.onFailed = null
        videoView.releasePlayer()
        videoView.videoView?.visibility = View.GONE
        videoView.videoView?.setTransform(Matrix())
    }

    /**
     * Works only when more than one dynamic wallpaper can rotate; the pick itself runs on
     * ioExecutor.
     */
    fun precacheCurrent() {
        if (!activity.isHostActive() || !isDynamicEnabled() || !hasMultipleWallpapers(null)) return

        val pickTask = WallpaperTask2(this, 8)
        activity.ioExecutor.execute(pickTask)
    }

    /**
     * Order matters here. The receiver and pending dialogs come first; then a static image whose
     * bitmap was lost is redrawn; then video playback is resumed or reloaded; last, a task is
     * posted, with a delay on cold start.
     */
    fun onResume() {
        active = true
        if (uploadReceiver == null) {
            uploadReceiver = MultiActionReceiver(2, this)
            val filter = IntentFilter().apply {
                addAction("com.fenvevia.qiangu.launcher.WALLPAPER_UPLOAD_OK")
                addAction("com.fenvevia.qiangu.launcher.WALLPAPER_LAN_STATE")
                addAction("com.fenvevia.qiangu.launcher.WALLPAPER_LAN_START_FAILED")
            }
            // From SDK 33 the three-argument registerReceiver with a flags value is used.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(uploadReceiver, filter, 4)
            } else {
                activity.registerReceiver(uploadReceiver, filter)
            }
        }
        // A manage dialog requested before leaving for the permission screen is shown only if the
        // wallpaper panel is still open and access is now granted. If the panel has closed, the
        // request is dropped; if access is still missing, it stays pending.
        if (activity.pendingManageDialog) {
            if (!activity.wallpaperPanel().isShowing()) {
                activity.pendingManageDialog = false
            } else if (hasStoragePermission()) {
                activity.pendingManageDialog = false
                showManageDialog()
            }
        }
        // The manage list opens once the wallpaper folder is available; otherwise the request
        // stays pending for the next resume.
        if (activity.pendingManageList) {
            if (!activity.wallpaperPanel().isShowing()) {
                activity.pendingManageList = false
            } else {
                if (DialogHelper.isStorageLimited(activity)) {
                    DialogHelper.ensureWallpaperDir(activity)
                }
                if (LauncherHelper.getWallpaperDir(activity) != null) {
                    activity.pendingManageList = false
                    openManageList()
                }
            }
        }
        scheduleAutoSwitch()
        val current = activity.prefs().getString("wallpaper_path", null)?.takeIf { it.isNotBlank() }
        // A static wallpaper whose upper view holds no BitmapDrawable, or a recycled one, is
        // redrawn from the bitmap caches without a new decode.
        if (activity.isHostActive() && (!isDynamicEnabled() || !isCurrentVideo()) && current != null) {
            val image = currentView
            if (image != null) {
                val cached = image.drawable
                if (!(cached is BitmapDrawable) || (cached.bitmap?.run { isRecycled } != false)) {
                    showCachedBitmap(current)
                }
            }
        }
        // scheduleNextSwitch posts nothing once switchCount reaches 8; resetting it here lets
        // retries run again after the pause.
        if (switchCount >= 8) switchCount = 0
        if (resumeEnabled && pendingPath?.isNotBlank() == true) scheduleDelayedPlay()
        // For a video wallpaper, a queued resumePending switch moves to the next file when several
        // can rotate. Otherwise a video already shown for the saved path is resumed, and the full
        // reload runs only when none is on screen.
        if (isDynamicEnabled() && isCurrentVideo()) {
            updatePlayback(null)
            if (resumePending && hasMultipleWallpapers(null)) {
                resumePending = false
                switchToNext()
            } else {
                resumePending = false
                if (videoView.isPlaybackVisible() && isCurrentWallpaper()) {
                    resetOverlayOrder()
                    videoView.resume()
                    prefetchWallpaper()
                } else if (videoView.hasVisibleVideo() && isCurrentWallpaper()) {
                    videoView.resume()
                    scheduleNextSwitch(false, 800L)
                    prefetchWallpaper()
                } else {
                    ensureWallpaperReady("resume")
                }
            }
        } else {
            // Leaving dynamic mode with a video still on screen tears the player down before the
            // saved image is made ready.
            if (!isDynamicEnabled() && videoView.hasVisibleVideo()) clearState()
            val saved = activity.prefs().getString("wallpaper_path", null)
            if (saved?.isNotBlank() == true && !videoView.hasVisibleVideo()) {
                ensureWallpaperReady("resume")
            }
        }
        if (activity.isRestricted()) return
        // On the first resume after a cold start the task waits 1400 ms; coldStart is cleared, so
        // later resumes post it with no delay.
        val delay = if (activity.coldStart) {
            activity.coldStart = false
            1400L
        } else 0L
        activity.mainHandler.postDelayed(WallpaperTask2(this, 9), delay)
    }

    /**
     * Removes any earlier post first, so repeated calls keep a single start 1800 ms ahead.
     */
    fun scheduleDelayedPlay() {
        if (!resumeEnabled) return
        val pending = pendingPath ?: return
        if (pending.isNotBlank()) {
            activity.mainHandler.removeCallbacks(playRunnable)
            activity.mainHandler.postDelayed(playRunnable, 1800L)
        }
    }

    /**
     * Stops the delayed start, the timers and video playback. A switch in progress is cancelled:
     * its animations are stopped, busy is cleared and both views are put back at rest, so the next
     * resume starts from a settled state.
     */
    fun onPause() {
        active = false
        if (resumeEnabled) activity.mainHandler.removeCallbacks(playRunnable)
        cancelCallbacks()
        val player = videoView
        player.cancelRetry()
        player.autoStart = false
        player.retryCount = 0
        try {
            player.player?.playWhenReady = false
            player.player?.playWhenReady = false
        } catch (e: Throwable) {
        }
        if (busy) {
            cancelPendingSwitch()
            currentView?.animate()?.cancel()
            nextView?.animate()?.cancel()
            setBusy(false)
            lastSetPath = null
            clearSwipe()
            resetOverlayOrder()
        }
        clearLayerType()
        val receiver = uploadReceiver
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver)
            } catch (e: Throwable) {
            }
        }
        uploadReceiver = null
        // The shared pending DialogHelper task is removed and its generation counter raised.
        DialogHelper.pendingTask?.let { activity.mainHandler.removeCallbacks(it) }
        DialogHelper.pendingTask = null
        DialogHelper.taskGeneration++
    }

    /**
     * Runs only while active, not busy, in dynamic mode, and while the saved video is the one on
     * screen. The cache task is skipped when PlayerRegistry already reports the key as in
     * progress.
     */
    fun prefetchWallpaper() {
        if (!activity.isHostActive() || !active || busy || !isDynamicEnabled() || !isCurrentVideo()) return

        if (!isCurrentWallpaper()) return

        val path = activity.prefs().getString("wallpaper_path", null)?.takeIf { it.isNotBlank() } ?: return
        val key = MediaFileUtils.canonicalPath(path)
        if (!PlayerRegistry.isInProgress(key)) {
            activity.ioExecutor.execute(WallpaperTask(this, path, 4))
        }
    }

    /** Loads the saved wallpaper again, e.g. once ADB has granted storage access. */
    fun reload(source: String) = ensureWallpaperReady(source)

    /** The video player that shows dynamic wallpapers. */
    val player: VideoWallPlayer get() = videoView

    /** The image view that shows a static wallpaper; null until the overlay views exist. */
    val imageView: ImageView? get() = currentView

    fun isActive(): Boolean = active

    fun supportsDynamic(): Boolean = isDynamicEnabled()

    /** With no saved path the default picture is shown. */
    fun applyDefaultWallpaper(keepState: Boolean) = resetDisplay(keepState)

    /** A delay goes through the retry slot; otherwise the saved wallpaper is made ready at once. */
    fun reloadWallpaper(force: Boolean = false, delayMs: Long? = null) {
        if (delayMs != null) {
            scheduleNextSwitch(force, delayMs)
            return
        }
        if (force) resetSwitchCount()
        ensureWallpaperReady("appearance")
    }

    /**
     * Returns without loading when the video for the saved path is already on screen: while active
     * it is resumed, otherwise a retry is counted and posted 600 ms ahead. A video that is visible
     * but not playing gets an 800 ms retry. Every other case starts LauncherTask2 on ioExecutor.
     * With no saved path, only the retry counter is reset.
     */
    fun ensureWallpaperReady(source: String) {
        if (!activity.isHostActive()) return
        val path = activity.prefs().getString("wallpaper_path", null)?.takeIf { it.isNotBlank() } ?: run {
            resetSwitchCount()
            return
        }
        if (isDynamicEnabled() && MediaFileUtils.isVideoFile(File(path)) && videoView.isPlaybackVisible() && isCurrentWallpaper()) {
            if (active) {
                resetOverlayOrder()
                videoView.resume()
                resetSwitchCount()
            } else {
                switchCount++
                scheduleNextSwitch(false, 600L)
            }
            return
        }
        if (isDynamicEnabled() && MediaFileUtils.isVideoFile(File(path)) && videoView.hasVisibleVideo() && isCurrentWallpaper() && !videoView.isPlaybackVisible()) {
            scheduleNextSwitch(false, 800L)
            return
        }
        activity.ioExecutor.execute(LauncherTask2(this, path, source, 7))
    }

    /**
     * Returns true only when access is already held. Otherwise it starts a request and returns
     * false, and the result arrives later through the activity. From SDK 30 the all-files settings
     * screen opens; awaitingPermission is set first and cleared again if that screen cannot be
     * started.
     */
    fun requestStoragePermission(): Boolean {
        if (activity.isRestricted()) return false
        if (hasStoragePermission()) return true
        if (Build.VERSION.SDK_INT >= 30) {
            LauncherHelper.awaitingPermission = true
            runCatching {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                    data = Uri.parse("package:" + activity.packageName)
                })
            }.onFailure { LauncherHelper.awaitingPermission = false }
            return false
        }

        if (Build.VERSION.SDK_INT >= 33) {
            LauncherHelper.awaitingPermission = true
            activity.permissionRequester.request(arrayOf("android.permission.READ_MEDIA_IMAGES"))
            return false
        }

        LauncherHelper.awaitingPermission = true
        activity.permissionRequester.request(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        return false
    }

    /**
     * The video loops only when it is the single wallpaper that can rotate. With several, looping
     * is off and a callback is set as sourceTag instead. A failure to set the repeat mode is
     * logged and otherwise ignored.
     */
    fun updatePlayback(params: Boolean?) {
        if (!isDynamicEnabled() || !isCurrentVideo()) return
        val shouldLoop = !hasMultipleWallpapers(params)
        val action = if (shouldLoop) null else WallpaperActionLambda(this, 10)
        videoView.loop = shouldLoop
        videoView.sourceTag = action
        videoView.player?.let {
            runCatching { it.repeatMode = if (shouldLoop) 1 else 0 }
                .onFailure { error -> Log.w("DeskVideoWall", "updatePlaybackMode failed", error) }
        }
    }

    /**
     * When params is given, it replaces the video auto-switch preference. The other conditions
     * still apply, so an inactive controller always reports false.
     */
    fun hasMultipleWallpapers(params: Boolean?): Boolean {
        return active && isDynamicEnabled() && (params ?: isVideoAutoEnabled()) && getWallpaperFiles().size > 1
    }

    /**
     * Example: two calls 3 s apart return the same list, while a call 6 s after the listing reads
     * storage again. The listing depends on the dynamic flag at that moment, so resetCache must
     * run when the flag changes, as setDynamicEnabled does.
     */
    fun getWallpaperFiles(): List<File> {
        val now = SystemClock.uptimeMillis()
        val cached = cachedFiles
        if (cached != null && now - cachedAt < 5000L) return cached
        val files = MediaFileUtils.listMedia(activity, isDynamicEnabled())
        cachedFiles = files
        cachedAt = now
        return files
    }

    fun isDynamicEnabled(): Boolean {
        return activity.prefs().getBoolean("dynamic_wallpaper_enabled", false)
    }

    /**
     * Stored seconds are clamped to 0..300, and 0 turns timed switching off.
     */
    fun getAutoIntervalSec(): Int {
        return activity.prefs().getInt("wallpaper_auto_interval_sec", 0).coerceIn(0, 300)
    }

    /**
     * Timed switching applies only to static mode, needs at least two files, and interval, when
     * given, replaces the stored value.
     */
    fun shouldAutoSwitch(interval: Int?): Boolean {
        if (!active || isDynamicEnabled() || (interval ?: getAutoIntervalSec()) <= 0) return false
        return getWallpaperFiles().size > 1
    }

    /**
     * The pending timer is always removed first, so each call restarts the wait. With force the
     * wait is 800 ms; otherwise it is the interval in seconds times 1000, so 45 s gives 45000 ms.
     */
    fun scheduleAutoSwitch(force: Boolean = false, interval: Int? = null) {
        activity.mainHandler.removeCallbacks(hideRunnable)
        if (!activity.isHostActive() || !active || !shouldAutoSwitch(interval)) return
        val delay = if (force) 800L else ((interval ?: getAutoIntervalSec()) * 1000L)
        activity.mainHandler.postDelayed(hideRunnable, delay)
    }

    // Retries with a growing back-off (0.8 s, 2 s, 4 s, then 8 s) for at most 8 attempts.
    fun scheduleNextSwitch(force: Boolean = false, delay: Long? = null) {
        if (!activity.isHostActive() || activity.prefs().getString("wallpaper_path", null)?.isNotBlank() != true) return
        activity.mainHandler.removeCallbacks(autoSwitchRunnable)
        // switchCount is not raised here; callers raise it before calling, so the back-off grows
        // only with their count. force makes the back-off 0, and an explicit delay replaces the
        // back-off in every case.
        if (switchCount < 8) {
            val backoff = if (force) 0L else when (switchCount) {
                0 -> 800L
                1 -> 2000L
                2 -> 4000L
                else -> 8000L
            }
            activity.mainHandler.postDelayed(autoSwitchRunnable, delay ?: backoff)
        }
    }

    fun cancelPendingSwitch() {
        activity.mainHandler.removeCallbacks(nextRunnable)
    }

    /**
     * The key to skip comes from the saved path, or from failedPath when nothing is saved. It is
     * matched against the listed files first, so it takes the same canonical form as their keys.
     */
    fun onVideoPlayFailed(failedPath: String?) {
        if (!activity.isHostActive()) return
        cancelPendingSwitch()
        setBusy(false)
        lastSetPath = null
        clearSwipe()
        val previousKey = lastKey
        val files = getWallpaperFiles()
        val saved = activity.prefs().getString("wallpaper_path", null)
        val skipKey = if (saved != null && saved.isNotBlank()) {
            findMatchingFile(saved, files) ?: MediaFileUtils.canonicalPath(saved)
        } else if (failedPath != null && failedPath.isNotBlank()) {
            findMatchingFile(failedPath, files) ?: MediaFileUtils.canonicalPath(failedPath)
        } else {
            null
        }
        if (skipKey != null) lastKey = skipKey
        Log.w("DeskWallpaper", "video play failed path=$failedPath skipKey=$skipKey prev=$previousKey")
        // The bookkeeping above runs even while paused; recovery runs only while active.
        if (!active) return
        if (!isDynamicEnabled()) {
            resetDisplay(false)
            return
        }
        // Example: files A, B and C, with B saved and failing and A left in lastKey by an earlier
        // failure. The first search skips A and B and picks C. With only A and B listed, the
        // second search falls back to A.
        val candidates = getWallpaperFiles()
        if (hasMultipleWallpapers(null) && candidates.size > 1) {
            if (switchCount < 8) {
                switchCount++
                val replacement = candidates.firstOrNull {
                    val key = MediaFileUtils.canonicalKey(it)
                    key != skipKey && key != previousKey
                } ?: candidates.firstOrNull { MediaFileUtils.canonicalKey(it) != skipKey }
                if (replacement != null) {
                    savePath(replacement.absolutePath)
                    activity.mainHandler.post { applyVideoWallpaper(replacement.absolutePath, active) }
                    scheduleAutoSwitch()
                    return
                }
            }
        }
        // When no replacement can be picked, the default picture is shown, and a retry is counted
        // and posted 1500 ms ahead.
        resetDisplay(false)
        switchCount++
        scheduleNextSwitch(false, 1500L)
    }

    /**
     * Advances one step in file order and needs a known current index, so nothing happens when the
     * saved path is missing from the list. For a picture, the lower view is loaded on ioExecutor,
     * and nextRunnable is posted 3100 ms ahead first; cancelPendingSwitch removes that post when
     * the switch commits or fails.
     */
    fun switchToNext() {
        if (busy || swipeDirection != 0) return
        val files = getWallpaperFiles()
        if (files.size <= 1) return
        val index = findCurrentIndex(files)
        if (index < 0) return
        // floorMod wraps around at the end: with 4 files and index 3, the next index is 0.
        val nextIndex = MediaFileUtils.floorMod(index + 1, files.size)
        if (nextIndex < 0 || nextIndex == index) return
        val path = files[nextIndex].absolutePath
        if (MediaFileUtils.isVideoFile(File(path))) {
            applyStaticWallpaper(path)
            return
        }
        clearState()
        val image = ensureOverlayViews()
        val next = nextView ?: return
        setBusy(true)
        lastSetPath = path
        scheduleDelayed(3100L)
        activity.ioExecutor.execute(ImageLoadTask(this, path, image, next, 0))
    }

    /**
     * The return value tells whether the gesture was taken: false while busy or when there is
     * nowhere to go, and true while a swipe already runs. Example: with 5 files, index 0 and
     * offset -1, floorMod(-1, 5) gives 4.
     */
    fun switchByOffset(offset: Int): Boolean {
        if (busy) return false
        if (swipeDirection != 0) return true
        val files = getWallpaperFiles()
        if (files.size <= 1) return false
        val index = findCurrentIndex(files)
        if (index < 0) return false
        val nextIndex = MediaFileUtils.floorMod(index + offset, files.size)
        if (nextIndex < 0 || nextIndex == index) return false
        val path = files[nextIndex].absolutePath
        // Videos and dynamic mode get no sliding preview. The swipe only records its target, and
        // finishPendingSwipe later applies that target through applyStaticWallpaper.
        if (isDynamicEnabled() || MediaFileUtils.isVideoFile(File(path))) {
            if (swipeDirection != offset) {
                swipeDirection = offset
                updateWallpaperMode()
            }
            swipePath = path
            swipeReady = true
            swipeDone = false
            swipeCached = true
            return true
        }
        swipeCached = false
        val next = nextView ?: run {
            ensureOverlayViews()
            nextView
        }
        val image = currentView ?: return false
        val nextImage = next ?: return false
        // The incoming image starts one width off screen on the swipe's side: to the right for a
        // positive offset, to the left for a negative one.
        val width = getSlideWidth().also { slideWidth = it }
        val direction = if (offset > 0) width else -width
        if (swipeDirection != offset) {
            swipeDirection = offset
            updateWallpaperMode()
        }
        swipePath = path
        swipeReady = false
        swipeDone = false
        nextImage.animate().cancel()
        image.animate().cancel()
        nextImage.scaleType = ImageView.ScaleType.CENTER_CROP
        nextImage.translationX = direction.toFloat()
        enableHardwareLayers()
        // A cached bitmap makes the swipe ready at once. Otherwise BitmapLoader decodes the image
        // on ioExecutor while the lower view stays empty.
        val cached = getCachedBitmap(path)
        if (cached != null) {
            nextImage.setImageBitmap(cached)
            applySwipeOffset(image, nextImage, 0.0f, width, direction)
            swipeReady = true
            if (swipeDone) {
                swipeDone = false
                finishPendingSwipe()
            }
            return true
        }
        nextImage.setImageDrawable(null)
        applySwipeOffset(image, nextImage, 0.0f, width, direction)
        activity.ioExecutor.execute(BitmapLoader(this, path, offset, nextImage, image, width, direction))
        return true
    }

    /**
     * Ends a slide. The lower view's drawable moves into the upper one, so the upper view again
     * shows the wallpaper and the lower view is emptied for the next swipe. The path is saved,
     * busy and swipe state are cleared, and the bitmap is cached under the path and stored as
     * DialogHelper's last and fallback bitmap. If the host is no longer active, only the state is
     * unwound.
     */
    fun commitSwipe(path: String, image: ImageView, next: ImageView) {
        cancelPendingSwitch()
        lastSetPath = null
        if (!activity.isHostActive()) {
            setBusy(false)
            clearLayerType()
            clearSwipe()
            return
        }
        image.translationX = 0f
        image.alpha = 1f
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        val drawable = next.drawable
        next.setImageDrawable(null)
        next.alpha = 0f
        image.setImageDrawable(drawable)
        next.translationX = 0f
        savePath(path)
        setBusy(false)
        clearLayerType()
        clearSwipe()
        slideWidth = 0
        // Drops the file and count caches, so the labels updated below are counted again.
        resetCache()
        (drawable as? BitmapDrawable)?.bitmap?.let { bitmap ->
            cacheBitmap(bitmap, path)
            if (!bitmap.isRecycled) {
                DialogHelper.lastBitmapKey = MediaFileUtils.canonicalPath(path)
                DialogHelper.lastBitmap = bitmap
                DialogHelper.fallbackBitmap = bitmap
            }
        }
        activity.runWhenReady(WallpaperActionLambda(this, 4))
        (viewProvider.invoke() as View?)?.let { updateCountLabels(it, null) }
        scheduleAutoSwitch()
    }

    // Inserts the wallpaper layer behind the activity content on first use.
    fun ensureOverlayViews(): ImageView {
        val existing = currentView
        if (existing != null && existing.parent != null) return existing
        val root = activity.window.decorView as ViewGroup
        val content = root.findViewById<View?>(android.R.id.content)
        // The frame is inserted at the content view's index, which puts it before the content in
        // drawing order. Without a content view it goes in at index 0.
        val index = content?.let { root.indexOfChild(it).takeIf { it >= 0 } } ?: 0
        val frame = FrameLayout(activity).apply {
            id = R.id.wallpaperVideoFrame
        }
        val lower = ImageView(activity).apply {
            id = R.id.wallpaperCurrent
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val upper = ImageView(activity).apply {
            id = R.id.wallpaperNext
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setImageResource(R.drawable.ic_launcher_foreground)
        }
        // The lower view is added first, so the upper one draws over it. currentView is the upper
        // view and nextView the lower one.
        frame.addView(lower, FrameLayout.LayoutParams(-1, -1))
        frame.addView(upper, FrameLayout.LayoutParams(-1, -1))
        // The texture view stays hidden until a video plays.
        val textureView = videoView.attachTextureView(frame, true)
        textureView.visibility = View.GONE
        root.addView(frame, index, FrameLayout.LayoutParams(-1, -1))
        container = frame
        GearboxStateStore.attachWallpaperLayer(frame)
        nextView = lower
        currentView = upper
        displayView = upper
        return upper
    }

    /**
     * Swaps the running video for its optimized copy once the copy is ready. While a switch is
     * busy it tries again after 1220 ms, and gives up once attempt reaches 3. It stops when the
     * copy is empty, already handed to the player, already played, or when no video is on screen.
     */
    fun onOptimizedVideoReady(key: String, file: File, attempt: Int) {
        if (!activity.isHostActive()) return
        if (!active) return
        if (PlayerRegistry.isInProgress(key)) return
        if (busy) {
            if (attempt >= 3) return
            activity.mainHandler.postDelayed(LauncherTask(this, key, file, attempt, 10), 1220L)
            return
        }
        if (!isDynamicEnabled()) return
        if (wallpaperKey != key) return
        if (!isCurrentWallpaper()) return
        if (file.isFile && file.length() > 0L) {
            val optimizedKey = MediaFileUtils.canonicalPath(file.absolutePath)
            val previewKey = previewPath?.let { MediaFileUtils.canonicalPath(it) }
            if (previewKey != null && previewKey == optimizedKey) return
            if (playedKey == optimizedKey) return
            if (!videoView.isPlaybackVisible() && !videoView.hasVisibleVideo()) return
            // Continue the optimized copy from where the current playback is.
            val position = runCatching { videoView.player?.currentPosition ?: 0L }.getOrDefault(0L).coerceAtLeast(0L)
            val hasNext = hasMultipleWallpapers(null)
            playedKey = optimizedKey
            videoView.play(
                file.absolutePath,
                true,
                !hasNext,
                if (hasNext) WallpaperActionLambda(this, 10) else null,
                onPrepared = VideoReadyCallback(this, key, optimizedKey, file, 0),
                onFailed = VideoFailureCallback(this, optimizedKey, key, file, position, 2),
                startPositionMs = position,
            )
        }
    }

    /**
     * Earlier posts are removed first. showRunnable is posted 800 ms ahead only while active and
     * when several wallpapers can rotate.
     */
    fun scheduleVideoStart() {
        activity.mainHandler.removeCallbacks(showRunnable)
        if (activity.isHostActive() && active && hasMultipleWallpapers(null)) {
            activity.mainHandler.postDelayed(showRunnable, 800L)
        }
    }

    /**
     * Returns false only when turning on with no videos; in that case dynamic mode is turned off
     * if it was on, and an info alert is shown. Otherwise the flag is saved and a file of the new
     * kind is picked and applied. With no file of that kind, the wallpaper is reset quietly.
     */
    fun setDynamicEnabled(enabled: Boolean): Boolean {
        if (enabled && MediaFileUtils.listVideos(activity).isEmpty()) {
            if (isDynamicEnabled()) {
                activity.prefs().edit().putBoolean("dynamic_wallpaper_enabled", false).commit()
                resetCache()
                resumePending = false
                clearState()
            }
            DialogHelper.showAlert(
                activity,
                activity.getString(R.string.wallpaper_dynamic_no_video_title),
                activity.getString(R.string.wallpaper_dynamic_no_video_message),
                null,
                AlertLevel.INFO,
                activity.getString(R.string.confirm_ok),
            )
            return false
        }
        activity.prefs().edit().putBoolean("dynamic_wallpaper_enabled", enabled).commit()
        resetCache()
        if (!enabled) {
            resumePending = false
            clearState()
        }
        val candidates = MediaFileUtils.listMedia(activity, enabled)
        if (candidates.isEmpty()) {
            resetWallpaper(true)
            if (!enabled) ToastHelper.showRes(activity, false, R.string.wallpaper_dynamic_reset)
            scheduleAutoSwitch()
            return true
        }
        val picked = pickWallpaperFile(candidates, enabled)
        // applyPath returning false means the file could not be resolved or does not match the
        // mode, so the empty-folder warning is shown.
        if (!applyPath(picked.absolutePath)) {
            showNoFilesWarning(enabled, true)
        }
        (viewProvider.invoke() as View?)?.let { updateCountLabels(it, null) }
        scheduleAutoSwitch()
        return true
    }

    /**
     * Does nothing when the value is unchanged. The bitmap caches are dropped without recycling,
     * so bitmaps on screen keep working, and the saved still image is decoded again in the new
     * colour mode. A playing video is left as it is.
     */
    fun setFullColor(enabled: Boolean) {
        if (activity.prefs().getBoolean("wallpaper_full_color", false) == enabled) {
            return
        }
        activity.prefs().edit().putBoolean("wallpaper_full_color", enabled).commit()
        clearBitmapCache(false)
        DialogHelper.lastBitmapKey = null
        DialogHelper.lastBitmap = null
        DialogHelper.fallbackBitmap = null
        if (isDynamicEnabled() && isCurrentVideo()) {
            return
        }
        activity.prefs().getString("wallpaper_path", null)?.takeIf { it.isNotBlank() }?.let {
            activity.ioExecutor.execute(WallpaperTask(this, it, 3))
        }
    }

    /**
     * Until the explicit video preference is stored, a positive image interval stands in for it.
     * Example: key missing and interval 30 gives true.
     */
    fun isVideoAutoEnabled(): Boolean {
        val prefs = activity.prefs()
        return if (!prefs.contains("video_wallpaper_auto_enabled")) {
            prefs.getInt("wallpaper_auto_interval_sec", 0) > 0
        } else {
            prefs.getBoolean("video_wallpaper_auto_enabled", false)
        }
    }

    // Prefers the saved wallpaper if it matches the wanted type, else the newest file.
    fun pickWallpaperFile(files: List<File>, video: Boolean): File {
        val savedPath = activity.prefs().getString("wallpaper_path", null)?.takeIf { it.isNotBlank() }
        if (savedPath != null) {
            files.firstOrNull { MediaFileUtils.canonicalPath(it.absolutePath) == MediaFileUtils.canonicalPath(savedPath) }?.let { current ->
                val typeMatches = if (video) MediaFileUtils.isVideoFile(current) else current.isFile && MediaFileUtils.hasExtension(current.name, MediaFileUtils.imageExtensions)
                if (typeMatches) return current
            }
        }
        // Callers check for an empty list before calling; for any non-empty list, maxByOrNull
        // returns the most recently modified file.
        return files.maxByOrNull { it.lastModified() } ?: files.last()
    }

    fun isCurrentVideo(): Boolean {
        val saved = activity.prefs().getString("wallpaper_path", null) ?: return false
        return MediaFileUtils.isVideoPath(saved)
    }

    /**
     * True only while the video applied by applyVideoWallpaper matches the saved path. Saving
     * another path without applying it makes this false.
     */
    fun isCurrentWallpaper(): Boolean {
        val saved = activity.prefs().getString("wallpaper_path", null)?.takeIf { it.isNotBlank() } ?: return false
        return wallpaperKey == MediaFileUtils.canonicalPath(saved)
    }

    fun isSavedPath(path: String): Boolean {
        val saved = activity.prefs().getString("wallpaper_path", null)
        if (saved != null && saved.isNotBlank()) {
            return MediaFileUtils.canonicalPath(path) == MediaFileUtils.canonicalPath(saved)
        }
        return false
    }

    /**
     * Static mode only. The current index, which is -1 when unknown, is passed to the task
     * together with the file list.
     */
    fun applyRandomWallpaper() {
        if (isDynamicEnabled()) return
        val files = getWallpaperFiles()
        if (files.isEmpty()) return
        val currentIndex = findCurrentIndex(files)
        activity.ioExecutor.execute(RandomWallpaperTask(currentIndex, this, files))
    }

    /**
     * Example: a saved path at position 2 returns 2, and a saved path not in the list returns -1.
     * With no saved path, the index of the most recently modified file is returned; an empty list
     * returns -1.
     */
    fun findCurrentIndex(files: List<File>): Int {
        val saved = activity.prefs().getString("wallpaper_path", null)
        if (files.isEmpty()) return -1
        MediaFileUtils.indexOfPath(saved, files).takeIf { it >= 0 }?.let { return it }
        if (!saved.isNullOrBlank()) return -1
        return files.indices.maxByOrNull { files[it].lastModified() } ?: 0
    }

    /**
     * Puts the default launcher picture in the upper view and empties the lower one. keepState
     * true leaves the video state and the player untouched.
     */
    fun resetDisplay(keepState: Boolean) {
        if (!activity.isHostActive()) return
        if (!keepState) clearState()
        setBusy(false)
        clearSwipe()
        bitmapShown = false
        currentView?.animate()?.cancel()
        nextView?.animate()?.cancel()
        ensureOverlayViews().apply {
            translationX = 0f
            alpha = 1f
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.ic_launcher_foreground)
        }
        nextView?.apply {
            translationX = 0f
            alpha = 0f
            setImageDrawable(null)
        }
    }

    /**
     * Cancels a swipe. Over 260 ms the upper view slides back to 0 and becomes opaque while the
     * incoming one returns off screen and fades out, and WallpaperTask2 with code 0 runs at the
     * end. A cached swipe moved no views, so its state is simply cleared.
     */
    fun finishSwipe() {
        if (swipeDirection == 0) return
        if (swipeCached) {
            clearSwipe()
            return
        }
        swipeDone = false
        val image = currentView ?: run {
            clearSwipe()
            return
        }
        val next = nextView ?: run {
            clearSwipe()
            return
        }
        image.animate().cancel()
        next.animate().cancel()
        val width = getSlideWidth()
        val target = if (swipeDirection > 0) width else -width
        enableHardwareLayers()
        val interpolator = DecelerateInterpolator()
        image.animate().translationX(0f).alpha(1f).setDuration(260L).setInterpolator(interpolator).start()
        next.animate().translationX(target.toFloat()).alpha(0f).setDuration(260L).setInterpolator(interpolator)
            .withEndAction(WallpaperTask2(this, 0)).start()
    }

    /**
     * Commits the swipe target. If it is not ready yet, swipeDone records the request and nothing
     * else happens. Otherwise the path is saved and the swipe state cleared before the target is
     * shown: cached targets and videos go through applyStaticWallpaper, pictures through
     * slideTransition.
     */
    fun finishPendingSwipe() {
        if (swipeDirection == 0) return
        if (!swipeReady || swipePath.isNullOrBlank()) {
            swipeDone = true
            return
        }
        val direction = swipeDirection
        val path = swipePath!!
        savePath(path)
        // busy is raised for the slide before the swipe direction is cleared, so
        // updateWallpaperMode keeps reporting animating without a gap.
        if (!swipeCached && !MediaFileUtils.isVideoFile(File(path))) setBusy(true)
        if (swipeDirection != 0) {
            swipeDirection = 0
            updateWallpaperMode()
        }
        swipePath = null
        swipeReady = false
        swipeDone = false
        val cached = swipeCached
        swipeCached = false
        if (cached || MediaFileUtils.isVideoFile(File(path))) {
            applyStaticWallpaper(path)
            return
        }
        slideTransition(direction, path)
    }

    /**
     * Removes the timed switch, the delayed video start and the pending-switch post. playRunnable
     * and the retry timer are left as they are.
     */
    fun cancelCallbacks() {
        activity.mainHandler.removeCallbacks(hideRunnable)
        activity.mainHandler.removeCallbacks(showRunnable)
        cancelPendingSwitch()
    }

    /**
     * Tries the LRU cache by path first, then DialogHelper's last bitmap when its key equals this
     * path's canonical form. A recycled last bitmap is removed from DialogHelper. Returns whether
     * a bitmap was shown.
     */
    fun showCachedBitmap(path: String): Boolean {
        if (!activity.isHostActive() || path.isBlank()) return false
        val source = getCachedBitmap(path) ?: run {
            val key = MediaFileUtils.canonicalPath(path)
            var bitmap: Bitmap? = null
            if (DialogHelper.lastBitmapKey == key) {
                DialogHelper.lastBitmap?.let {
                    if (it.isRecycled) {
                        DialogHelper.lastBitmap = null
                        if (DialogHelper.lastBitmapKey == key) DialogHelper.lastBitmapKey = null
                    } else {
                        bitmap = it
                    }
                }
            }
            bitmap
        } ?: return false
        if (source.isRecycled) return false
        showBitmap(source, path)
        return true
    }

    /**
     * Replaces any video with a still bitmap. The player state is cleared, animations are stopped
     * and the swipe is reset before the bitmap goes into the upper view. When a path is given, the
     * bitmap is cached and also stored as DialogHelper's last and fallback bitmap.
     */
    fun showBitmap(bitmap: Bitmap, path: String?) {
        if (!activity.isHostActive()) return
        clearState()
        currentView?.animate()?.cancel()
        nextView?.animate()?.cancel()
        setBusy(false)
        clearSwipe()
        ensureOverlayViews().apply {
            translationX = 0f
            alpha = 1f
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(bitmap)
        }
        nextView?.apply {
            translationX = 0f
            alpha = 0f
            setImageDrawable(null)
        }
        bitmapShown = true
        if (path != null) {
            cacheBitmap(bitmap, path)
            if (!bitmap.isRecycled) {
                DialogHelper.lastBitmapKey = MediaFileUtils.canonicalPath(path)
                DialogHelper.lastBitmap = bitmap
                DialogHelper.fallbackBitmap = bitmap
            }
        }
    }

    /**
     * Returns null for videos and for files DialogHelper cannot resolve. With full colour on, a
     * failed decode is tried once more in the reduced format.
     */
    fun loadBitmapForPath(path: String): Bitmap? {
        if (MediaFileUtils.isVideoFile(File(path))) return null
        val source = File(path)
        val displayFile = DialogHelper.resolveWallpaperFile(activity, source) ?: return null
        val keepColor = activity.prefs().getBoolean("wallpaper_full_color", false)
        val scaled = runCatching { decodeScaled(displayFile.absolutePath, keepColor) }.getOrNull()
        val color = if (keepColor && scaled == null) runCatching { decodeScaled(displayFile.absolutePath, false) }.getOrNull() else scaled
        return color
    }

    // Decodes the image down to the longer screen edge.
    fun decodeScaled(
        path: String,
        fullColor: Boolean,
    ): Bitmap? {
        // The target is the longer edge of the real display size; a size of 0 in either direction
        // gives null.
        val size = LauncherSystemBars.getRealDisplaySize(activity)
        val screenWidth = (size.first as Number).toInt()
        val screenHeight = (size.second as Number).toInt()
        if (screenWidth <= 0 || screenHeight <= 0) return null
        val target = maxOf(screenWidth, screenHeight)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves the image while both edges still exceed the target. Example: a 6000x4000 image
        // with a 2400 target gets sample 2 and decodes to 3000x2000, which is then scaled by 0.8
        // to 2400x1600. A 4000x3000 image also gets sample 2, and its 2000x1500 decode is returned
        // unscaled.
        while (bounds.outWidth / sample > target && bounds.outHeight / sample > target) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            // RGB_565 takes half the memory per pixel of ARGB_8888 and has no alpha channel.
            inPreferredConfig = if (fullColor) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            inScaled = false
        }
        val raw = BitmapFactory.decodeFile(path, options) ?: return null
        val rawMax = maxOf(raw.width, raw.height)
        if (rawMax <= target || target <= 0) return raw
        val ratio = target.toFloat() / rawMax.toFloat()
        val scaled = Bitmap.createScaledBitmap(
            raw,
            (raw.width * ratio).toInt().coerceAtLeast(1),
            (raw.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
        // createScaledBitmap can return the same object, so the source is recycled only when a new
        // bitmap came back.
        if (scaled !== raw) raw.recycle()
        return scaled
    }

    /**
     * Replaces any earlier post of nextRunnable.
     */
    fun scheduleDelayed(delay: Long) {
        cancelPendingSwitch()
        activity.mainHandler.postDelayed(nextRunnable, delay)
    }

    /**
     * Returns false when the file cannot be resolved even after importing it, or when its kind
     * does not match the mode. A picture is saved, a cached bitmap is shown at once, and the full
     * load runs on ioExecutor with a new request id. A video is saved and played.
     */
    fun applyPath(path: String): Boolean {
        stopPlayback()
        val selected = File(path)
        val resolved = DialogHelper.resolveWallpaperFile(activity, selected)
            ?: run {
                DialogHelper.importToLibrary(activity, selected)
                DialogHelper.resolveWallpaperFile(activity, selected)
            }
            ?: return false
        val newIsVideo = MediaFileUtils.isVideoFile(selected)
        // resolved can differ from selected, so both are checked; the file counts as a picture
        // only when neither is a video.
        val still = MediaFileUtils.isVideoFile(resolved)
        if (!newIsVideo && !still) {
            if (isDynamicEnabled()) return false
            clearState()
            savePath(selected.absolutePath)
            if (!showCachedBitmap(selected.absolutePath)) {
                showCachedBitmap(resolved.absolutePath)
            }
            val requestId = downloadCounter.incrementAndGet()
            activity.ioExecutor.execute(LauncherTask(this, resolved.absolutePath, requestId, selected.absolutePath, 11))
            return true
        }
        if (!isDynamicEnabled()) return false
        savePath(selected.absolutePath)
        applyVideoWallpaper(resolved.absolutePath, active)
        scheduleAutoSwitch()
        return true
    }

    /**
     * pendingImport stays set whenever checkStoragePermission returns false, and is cleared only
     * once access is confirmed. The finally block refreshes the count labels on every exit,
     * including the early returns.
     */
    fun onImportClick() {
        resetCache()
        try {
            activity.pendingImport = true
            activity.pendingImportPrompt = false
            activity.pendingManageList = false
            if (!checkStoragePermission()) return
            activity.pendingImport = false
            val wallpaperDir = LauncherHelper.getWallpaperDir(activity)
            if (wallpaperDir == null) {
                DialogHelper.showAlert(
                    activity,
                    activity.getString(R.string.wallpaper_album_permission_title),
                    activity.getString(R.string.wallpaper_album_permission_message, DialogHelper.displayPath(activity, "/storage/emulated/0/QGZM/Wallpapers")),
                    null,
                    AlertLevel.INFO,
                    activity.getString(R.string.confirm_ok),
                )
                return
            }
            val candidates = MediaFileUtils.listMedia(activity, isDynamicEnabled())
            if (candidates.isEmpty()) {
                DialogHelper.showAlert(
                    activity,
                    activity.getString(R.string.wallpaper_album_no_file_title),
                    activity.getString(if (isDynamicEnabled()) R.string.wallpaper_album_no_video_message else R.string.wallpaper_album_no_image_message),
                    null,
                    AlertLevel.INFO,
                    activity.getString(R.string.confirm_ok),
                )
                return
            }
            val picked = pickWallpaperFile(candidates, isDynamicEnabled())
            if (!applyPath(picked.absolutePath)) {
                showNoFilesWarning(isDynamicEnabled(), candidates.isNotEmpty())
            } else {
                ToastHelper.showRes(activity, false, R.string.wallpaper_album_applied)
            }
        } finally {
            (viewProvider.invoke() as View?)?.let { updateCountLabels(it, null) }
        }
    }

    /**
     * The folder is prepared first. Without one, a help message is shown; otherwise the next step
     * runs through runWhenReady.
     */
    fun onUploadClick() {
        DialogHelper.prepareWallpaperDir(activity)
        val dir = LauncherHelper.getWallpaperDir(activity)
        if (dir == null) {
            val topMessage = activity.getString(R.string.wallpaper_folder_selected)
            DialogHelper.showMessage(activity, topMessage, DialogHelper.storageHelpText(activity))
            return
        }
        activity.runWhenReady(WallpaperActionLambda(this, 3))
    }

    /**
     * Without an IP address, only the server-only text is returned. With one, there are two lines,
     * the waiting text and the URL, and trim removes the final line break.
     */
    fun buildSummary(ip: String?): String {
        return buildString {
            if (ip == null) {
                append(activity.getString(R.string.wallpaper_mode_upload_server_only))
            } else {
                appendLine(activity.getString(R.string.wallpaper_mode_upload_server_waiting))
                appendLine(activity.getString(R.string.wallpaper_mode_upload_server_url, ip, WallpaperUploadService.configuredPort()))
            }
        }.trim()
    }

    /**
     * Returns true only when the wallpaper folder is available now. A false return may have opened
     * a settings screen or a permission request whose result arrives later. Each granted branch
     * creates the folder again before checking it.
     */
    fun checkStoragePermission(): Boolean {
        if (activity.isRestricted()) return false
        if (DialogHelper.ensureWallpaperDir(activity) && LauncherHelper.getWallpaperDir(activity) != null) return true
        if (!DialogHelper.canAccessStorage(activity)) return false
        if (DialogHelper.isStorageLimited(activity)) {
            DialogHelper.showAlert(activity, activity.getString(R.string.wallpaper_permission_needed_title), DialogHelper.storageHelpText(activity), null, AlertLevel.WARNING, activity.getString(R.string.confirm_ok))
            return false
        }
        if (Build.VERSION.SDK_INT >= 30) {
            if (Environment.isExternalStorageManager()) {
                DialogHelper.ensureWallpaperDir(activity)
                return LauncherHelper.getWallpaperDir(activity) != null
            }
            activity.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                data = Uri.parse("package:" + activity.packageName)
            })
            return false
        }
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_IMAGES") != 0) {
                LauncherHelper.awaitingPermission = true
                activity.permissionRequester.request(arrayOf("android.permission.READ_MEDIA_IMAGES"))
                return false
            } else {
                DialogHelper.ensureWallpaperDir(activity)
                return LauncherHelper.getWallpaperDir(activity) != null
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
                LauncherHelper.awaitingPermission = true
                activity.permissionRequester.request(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))
                return false
            } else {
                DialogHelper.ensureWallpaperDir(activity)
                return LauncherHelper.getWallpaperDir(activity) != null
            }
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != 0) {
            LauncherHelper.awaitingPermission = true
            activity.permissionRequester.request(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            return false
        } else {
            DialogHelper.ensureWallpaperDir(activity)
            return LauncherHelper.getWallpaperDir(activity) != null
        }
    }

    fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= 30) {
            Environment.isExternalStorageManager()
        } else if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_IMAGES") == 0
        } else {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == 0
        }
    }

    /**
     * The manage button and the no-file text appear only when file access is missing and checked
     * is true; otherwise the message names the missing media kind.
     */
    fun showNoFilesWarning(video: Boolean, checked: Boolean) {
        val emptyMessageRes = if (!DialogHelper.hasFileAccess(activity) && checked) {
            R.string.wallpaper_manage_no_file
        } else if (video) {
            R.string.wallpaper_manage_no_video
        } else {
            R.string.wallpaper_manage_no_image
        }

        val titleText = activity.getString(R.string.wallpaper_manage_empty_title)
        val messageText = activity.getString(emptyMessageRes)
        val showManageButton = !DialogHelper.hasFileAccess(activity) && checked

        LayoutParamsFactory.showNotice(activity, titleText, messageText, showManageButton, AlertLevel.WARNING)
    }

    /**
     * Counts are reused for 3 seconds of uptime, and -1 in either cached count forces a new
     * listing.
     */
    fun getCounts(): Pair<Int, Int> {
        val now = SystemClock.uptimeMillis()
        if (cachedImageCount >= 0 && cachedVideoCount >= 0 && now - lastCheckTime < 3000L) {
            return Pair(cachedImageCount, cachedVideoCount)
        }

        val imageCount = MediaFileUtils.listPhotos(activity).size
        val videoCount = MediaFileUtils.listVideos(activity).size
        cachedImageCount = imageCount
        cachedVideoCount = videoCount
        lastCheckTime = now
        return Pair(imageCount, videoCount)
    }

    /**
     * Clears both the count cache and the file-list cache, so the next reads list storage again.
     */
    fun resetCache() {
        cachedImageCount = -1
        cachedVideoCount = -1
        lastCheckTime = 0L
        cachedFiles = null
        cachedAt = 0L
    }

    /**
     * Any open dialog is dismissed first. The controller is stored even when the activity is
     * finishing, so that reset can dismiss it later. Its views are wired only for a live activity,
     * and its roots load only once the dialog has been shown.
     */
    fun showManageDialog() {
        uploadDialog?.dismissDialog()
        val controller = FileImportController(activity, JourneyUiCallback(15, this))
        if (activity.isFinishing || activity.isDestroyed) {
            uploadDialog = controller
            return
        }
        val content = activity.layoutInflater.inflate(R.layout.dialog_wallpaper_manage, null)
        controller.pathView = content.findViewById(R.id.manageWallpaperPath)
        controller.emptyView = content.findViewById(R.id.manageWallpaperEmpty)
        controller.importButton = content.findViewById(R.id.importWallpaperButton)
        controller.recycler = content.findViewById(R.id.manageWallpaperRecycler)
        controller.adapter = FileBrowserAdapter(
            activity,
            LauncherBiFunction(5, controller),
            JourneyUiCallback(18, controller),
        )
        controller.recycler.layoutManager = LinearLayoutManager(activity)
        controller.recycler.adapter = controller.adapter
        content.findViewById<View>(R.id.wallpaperUpButton).setOnClickListener(FileSelectClickListener(controller, 0))
        content.findViewById<View>(R.id.wallpaperHomeButton).setOnClickListener(FileSelectClickListener(controller, 1))
        controller.importButton.setOnClickListener(FileSelectClickListener(controller, 2))
        content.findViewById<View>(R.id.closeWallpaperButton).setOnClickListener(FileSelectClickListener(controller, 3))
        val dialog = DialogHelper.showContentDialog(activity, activity.getString(R.string.wallpaper_manage_title), content)
        if (dialog != null) {
            controller.dialog = dialog
            dialog.dismissListener = DismissListener(controller, 7, dialog)
            controller.loadRoots()
        }
        uploadDialog = controller
    }

    /**
     * Posts refreshRunnable 280 ms ahead and runs the listing on its own thread, which receives
     * the generation token. If the thread cannot start, the post is removed, the flag is cleared
     * when reset has not run meanwhile, and an error toast is shown.
     */
    fun openManageList() {
        if (refreshScheduled) return
        refreshScheduled = true
        val token = generation
        val handler = activity.mainHandler
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, 280L)
        try {
            Thread(UiActionRunnable(this, token, 8), "wallpaper-manage-list").start()
        } catch (e: Throwable) {
            handler.removeCallbacks(refreshRunnable)
            if (token == generation) {
                refreshScheduled = false
            }
            ToastHelper.showRes(activity, false, 2131822696)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun clearBitmapCache(screenshot: Boolean) {
        val cached = if (screenshot) (bitmapCache.value as LruCache<String, Bitmap>).snapshot().values.toList() else emptyList<Bitmap>()
        (bitmapCache.value as LruCache<String, Bitmap>).evictAll()
        if (!screenshot) return
        for (bitmap in cached) {
            runCatching { if (!bitmap.isRecycled) bitmap.recycle() }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun cacheBitmap(bitmap: Bitmap, path: String) {
        (bitmapCache.value as LruCache<String, Bitmap>).put(path, bitmap)
    }

    @Suppress("UNCHECKED_CAST")
    fun getCachedBitmap(path: String): Bitmap? {
        return (bitmapCache.value as LruCache<String, Bitmap>)[path]?.takeIf {
            if (it.isRecycled) (bitmapCache.value as LruCache<String, Bitmap>).remove(path)
            !it.isRecycled
        }
    }

    /**
     * With no args the plain string is used, so format characters in it are left as they are.
     */
    fun showToast(resId: Int, vararg args: Any?) {
        val message = if (args.isEmpty()) activity.getString(resId) else activity.getString(resId, *args)
        ToastHelper.showText(activity.applicationContext, message, false)
    }

    /**
     * Cancels pending starts, retries and timers, drops the video state, removes the saved path
     * and shows the default picture. The toast appears only when quiet is false. apply writes
     * asynchronously here, unlike the commit in savePath.
     */
    fun resetWallpaper(quiet: Boolean) {
        stopPlayback()
        resetSwitchCount()
        cancelCallbacks()
        clearState()
        activity.prefs().edit().remove("wallpaper_path").apply()
        resetDisplay(false)
        if (!quiet) ToastHelper.showRes(activity, false, R.string.wallpaper_permission_reset)
    }

    @Suppress("UNCHECKED_CAST")
    fun deleteWallpaper(file: File): ArrayList<File> {
        resetCache()
        clearBitmapCache(false)
        (VideoPathCache.cache.value as LruCache<*, *>).evictAll()
        val isVideo = VideoPathCache.isKnownVideo(file.absolutePath) || MediaFileUtils.isVideoFile(file)
        val files = if (isVideo) MediaFileUtils.listVideos(activity) else MediaFileUtils.listPhotos(activity)
        val index = MediaFileUtils.indexOfPath(file.absolutePath, files)
        val wasCurrent = isSavedPath(file.absolutePath)
        if (!DialogHelper.deleteWallpaperFile(activity, file)) {
            ToastHelper.showRes(activity, false, 2131821814)
            return (MediaFileUtils.listPhotos(activity) + MediaFileUtils.listVideos(activity)) as ArrayList<File>
        }
        val remaining = if (isVideo) MediaFileUtils.listVideos(activity) else MediaFileUtils.listPhotos(activity)
        // When the deleted file was the wallpaper, switch to a neighbour or reset.
        val action: (() -> Any?)? = if (!wasCurrent) {
            null
        } else if (isVideo && isDynamicEnabled() || !isVideo && !isDynamicEnabled()) {
            if (remaining.isEmpty()) {
                WallpaperActionLambda(this, 5)
            } else {
                val nextPath = remaining[if (index >= 0) MediaFileUtils.floorMod(index, remaining.size) else 0].absolutePath
                WallpaperPathAction(this, nextPath, 0)
            }
        } else {
            WallpaperActionLambda(this, 6)
        }
        if (action != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.invoke()
            } else {
                activity.mainHandler.post { action.invoke() }
            }
        }
        return (MediaFileUtils.listPhotos(activity) + MediaFileUtils.listVideos(activity)) as ArrayList<File>
    }

    /**
     * Turns resumeEnabled off, so onResume and scheduleDelayedPlay no longer post playRunnable,
     * and removes any start already posted.
     */
    fun stopPlayback() {
        resumeEnabled = false
        pendingPath = null
        activity.mainHandler.removeCallbacks(playRunnable)
    }

    /**
     * Also removes a pending retry, so the back-off starts again from 800 ms.
     */
    fun resetSwitchCount() {
        switchCount = 0
        activity.mainHandler.removeCallbacks(autoSwitchRunnable)
    }

    /**
     * Set for the length of a swipe or slide; clearLayerType sets both views back in commitSwipe,
     * onPause and other unwinding paths.
     */
    fun enableHardwareLayers() {
        currentView?.setLayerType(2, null)
        nextView?.setLayerType(2, null)
    }

    fun clearLayerType() {
        currentView?.setLayerType(View.LAYER_TYPE_NONE, null)
        nextView?.setLayerType(View.LAYER_TYPE_NONE, null)
    }

    /**
     * For a video wallpaper, the upper image is set back to the default picture and the texture
     * view is brought to the front of its frame, so the video draws over both images.
     */
    fun resetOverlayOrder() {
        val isVideo = isCurrentVideo() || videoView.hasVisibleVideo()
        if (!isVideo) return
        val image = currentView ?: return
        image.animate().cancel()
        image.setImageResource(R.drawable.ic_launcher_foreground)
        image.alpha = 1f
        image.translationX = 0f
        videoView.videoView?.let { textureView ->
            (textureView.parent as? ViewGroup)?.bringChildToFront(textureView)
        }
    }

    /**
     * Puts both views at rest: the upper one opaque at 0, the lower one transparent, empty and at
     * 0.
     */
    fun clearSwipe() {
        if (swipeDirection != 0) {
            swipeDirection = 0
            updateWallpaperMode()
        }
        swipePath = null
        swipeReady = false
        swipeDone = false
        swipeCached = false
        currentView?.apply {
            translationX = 0f
            alpha = 1f
        }
        nextView?.apply {
            translationX = 0f
            alpha = 0f
            setImageDrawable(null)
        }
    }

    @JvmName("measureSlideWidth")
    fun getSlideWidth(): Int {
        return currentView?.width?.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
    }

    /**
     * Example: direction 1 and width 1080 move the upper image to -1080 and fade it out, while the
     * lower one slides to 0 and fades in, both over 260 ms; ImageLoadTask with code 2 runs at the
     * end. If either view is missing, the state is unwound instead.
     */
    fun slideTransition(direction: Int, path: String) {
        val image = currentView ?: run {
            setBusy(false)
            clearSwipe()
            return
        }
        val next = nextView ?: run {
            setBusy(false)
            clearSwipe()
            return
        }
        val width = if (slideWidth > 0) slideWidth else getSlideWidth()
        val target = if (direction > 0) -width else width
        setBusy(true)
        enableHardwareLayers()
        image.animate().cancel()
        next.animate().cancel()
        val interpolator = DecelerateInterpolator()
        next.animate().translationX(0f).alpha(1f).setDuration(260L).setInterpolator(interpolator).start()
        image.animate().translationX(target.toFloat()).alpha(0f).setDuration(260L).setInterpolator(interpolator)
            .withEndAction(ImageLoadTask(this, path, image, next, 2)).start()
    }

    @JvmName("changeBusy")
    fun setBusy(value: Boolean) {
        if (busy == value) return
        busy = value
        updateWallpaperMode()
    }

    // Tells the shared state whether the wallpaper is loading or being swiped.
    fun updateWallpaperMode() {
        // Only changes are forwarded. Turning on suspends GearboxStateStore updates; turning off
        // clears its counters and resumes updates if its host view exists, is not hidden and
        // shouldResume agrees.
        val animating = busy || swipeDirection != 0
        if (GearboxStateStore.wallpaperAnimating != animating) {
            GearboxStateStore.wallpaperAnimating = animating
            if (animating) {
                GearboxStateStore.suspendUpdates()
            } else {
                GearboxStateStore.pendingCount = 0
                GearboxStateStore.skipCount = 0
                val hostView = GearboxStateStore.hostView
                if (hostView != null && !GearboxStateStore.hidden) {
                    if (GearboxStateStore.shouldResume(hostView.context)) {
                        GearboxStateStore.resumeUpdates(true)
                    }
                }
            }
        }
    }

    /**
     * Called when a cache job for key ends. The key is added to inProgressKeys, so
     * prepareOptimizedVideo no longer queues work for it; the partial file is deleted, queued jobs
     * for the key are removed, and a running transform of it is cancelled under the lock. If the
     * key still belongs to the saved wallpaper, VideoCacheTask runs with the saved path and the
     * job.
     */
    fun finishVideoCache(key: String, inProgressPath: File?, job: Long) {
        if (!activity.isHostActive()) return
        if (key.isNotBlank()) {
            PlayerRegistry.inProgressKeys.add(key)
        }
        try {
            if (inProgressPath != null && inProgressPath.isFile) inProgressPath.delete()
        } catch (e: Throwable) {
        }
        var stopCurrent = false
        synchronized(PlayerRegistry.lock) {
            PlayerRegistry.pendingJobs.removeAll(KeyMatcher(key, 1))
            if (PlayerRegistry.currentPath == key) {
                try {
                    PlayerRegistry.currentTransformer?.cancel()
                } catch (e: Throwable) {
                }
                PlayerRegistry.currentKey = null
                PlayerRegistry.currentPath = null
                PlayerRegistry.currentTransformer = null
                stopCurrent = true
            }
        }
        // startNext is called after the lock is released.
        if (stopCurrent) PlayerRegistry.startNext()
        if (wallpaperKey == key && isCurrentWallpaper()) {
            val wallpaper = activity.prefs().getString("wallpaper_path", null)
            if (wallpaper != null && wallpaper.isNotBlank()) {
                activity.ioExecutor.execute(VideoCacheTask(this, wallpaper, key, job))
            }
        }
    }

    // Returns a screen-sized cached copy when one exists; otherwise queues its creation and returns the source.
    fun prepareOptimizedVideo(
        sourceFile: File,
        sourcePath: String,
    ): File {
        var result = sourceFile
        val sourceKey = MediaFileUtils.canonicalPath(sourcePath)
        val playerSource = File(sourcePath).takeIf { it.isFile && it.length() > 0L } ?: result
        val context: Context = activity
        val invoke = LauncherBiFunction(3, this)
        // An empty or missing source, or a key already in inProgressKeys, gets the source back and
        // queues nothing.
        if (!sourceFile.isFile || sourceFile.length() <= 0L || PlayerRegistry.inProgressKeys.contains(sourceKey)) return result
        val applicationContext = context.applicationContext
        val longEdge = (PlayerRegistry.screenSize(applicationContext).second as Number).toInt()
        // Rounds the long screen edge down to an even number: 2401 gives 2400, and 1 gives 0,
        // which returns the source.
        val targetWidth = longEdge.coerceAtLeast(1) / 2 * 2
        if (targetWidth <= 0) return result
        val inputFile = playerSource.takeIf { it.isFile && it.length() > 0L } ?: result
        // The name changes whenever the source path, size or modification time or the target
        // changes, so a changed source never reuses an old copy. It has the form "h2400_" followed
        // by 24 hex characters from the first 12 digest bytes, then ".mp4".
        val seed = "$sourceKey|${inputFile.length()}|${inputFile.lastModified()}|$targetWidth"
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
        val optimizedName = "h${targetWidth}_" + digest.take(12).joinToString("") { "%02x".format(it) } + ".mp4"
        val optimizedDir = PlayerRegistry.getCacheFolder(applicationContext)
        // If the cache folder can neither be created nor already exists, the copy goes into the
        // app cache directory under a prefixed name.
        val cacheFile = if (!optimizedDir.mkdirs() && !optimizedDir.isDirectory) {
            File(applicationContext.cacheDir, "video_wall_opt-$optimizedName")
        } else {
            File(optimizedDir, optimizedName)
        }
        // A reusable copy has its modification time refreshed and is returned.
        if (PlayerRegistry.isReusable(cacheFile, sourceFile)) {
            runCatching { cacheFile.setLastModified(System.currentTimeMillis()) }
            result = cacheFile
            return result
        }
        val activityManager = applicationContext.getSystemService("activity") as? ActivityManager
        val isLowMemory = if (activityManager == null) {
            false
        } else {
            runCatching {
                val info = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(info)
                info.lowMemory
            }.getOrDefault(false)
        }
        // Under memory pressure nothing is queued and the source plays.
        if (isLowMemory) return result
        val generationId = PlayerRegistry.generation.get()
        val task = ImageLoadJob(applicationContext, sourceKey, optimizedName, sourceFile, targetWidth, cacheFile, generationId, invoke)
        if (PlayerRegistry.inProgressKeys.contains(sourceKey)) return result
        // Checked again under the lock, so a job with the same name that is running or queued is
        // not added twice.
        synchronized(PlayerRegistry.lock) {
            if (PlayerRegistry.currentKey == optimizedName) return result
            if (PlayerRegistry.pendingJobs.any { it.cacheKey == task.cacheKey }) return result
            PlayerRegistry.pendingJobs.addLast(task)
        }
        PlayerRegistry.startNext()
        return result
    }

    /**
     * While the video prepares, the best still image is shown under it: the LRU entry for the
     * path, then DialogHelper's last bitmap if it matches, then its fallback bitmap, then the
     * default picture. Recycled bitmaps are dropped along the way. The optimized copy or the
     * source is then played, looping only when it is the single rotating wallpaper.
     */
    fun applyVideoWallpaper(path: String, autoStart: Boolean) {
        if (!activity.isHostActive()) return
        if (resumeEnabled) {
            resumeEnabled = false
            pendingPath = null
            activity.mainHandler.removeCallbacks(playRunnable)
        }
        setBusy(false)
        clearSwipe()
        activity.prefs().getString("wallpaper_path", null)?.takeIf { it.isNotBlank() }?.let {
            wallpaperKey = MediaFileUtils.canonicalPath(it)
        }
        val frame = container ?: run {
            ensureOverlayViews()
            container ?: return
        }
        ensureOverlayViews().apply {
            translationX = 0f
            alpha = 1f
            scaleType = ImageView.ScaleType.CENTER_CROP
            var cached = getCachedBitmap(path)
            if (cached == null) {
                val key = MediaFileUtils.canonicalPath(path)
                if (DialogHelper.lastBitmapKey == key) {
                    cached = DialogHelper.lastBitmap
                    if (cached != null && cached.isRecycled) {
                        DialogHelper.lastBitmap = null
                        if (DialogHelper.lastBitmapKey == key) DialogHelper.lastBitmapKey = null
                        cached = null
                    }
                }
                if (cached == null) {
                    cached = DialogHelper.fallbackBitmap
                    if (cached != null && cached.isRecycled) {
                        DialogHelper.fallbackBitmap = null
                        cached = null
                    }
                }
            }
            if (cached != null && !cached.isRecycled) {
                setImageBitmap(cached)
            } else {
                setImageResource(R.drawable.ic_launcher_foreground)
            }
        }
        nextView?.apply {
            translationX = 0f
            alpha = 0f
            setImageDrawable(null)
        }
        val hasNext = hasMultipleWallpapers(null)
        videoView.attachTextureView(frame, true)
        // The saved path names the cache entry, while path names the file actually played; with
        // nothing saved, path is used for both.
        val saved = activity.prefs().getString("wallpaper_path", null)
        val savedPath = saved?.takeIf { it.isNotBlank() } ?: path
        val original = File(path)
        val optimizedFile = prepareOptimizedVideo(original, savedPath)
        // changed is true when an optimized copy plays instead of the source, and the failure
        // callback receives it together with both files.
        val changed = MediaFileUtils.canonicalKey(optimizedFile) != MediaFileUtils.canonicalKey(original)
        previewPath = optimizedFile.absolutePath
        playedKey = null

        val loggHelper = if (hasNext) WallpaperActionLambda(this, 10) else null
        val wallpaperPreparedCallback = WallpaperActionLambda(this, 0)
        val wallpaperFailedCallback = WallpaperApplyAction(this, path, changed, savedPath, optimizedFile, 1)

        videoView.play(
            optimizedFile.absolutePath,
            autoStart,
            !hasNext,
            loggHelper,
            onPrepared = wallpaperPreparedCallback,
            onFailed = wallpaperFailedCallback,
        )
    }

    companion object {
        /** Starts the timed wallpaper switch over from a full interval. */
        @JvmStatic
        fun restart(controller: WallpaperController) {
            controller.cancelPendingSwitch()
            controller.scheduleAutoSwitch()
        }

        @JvmStatic
        fun kickCompute(controller: WallpaperController) {
            val host = controller.activity
            if (host.isHostActive() && !host.isRestricted()) {
                host.ioExecutor.execute(WallpaperTask(controller, null, 1))
            }
        }

        // Fades the current image out and moves the incoming one along with the finger.
        @JvmStatic
        fun applySwipeOffset(
            image: ImageView,
            next: ImageView,
            offset: Float,
            width: Int,
            direction: Int,
        ) {
            // Example: width 1000 and offset -500 give progress 0.5 and eased 0.25. The current
            // image sits at -500 with alpha 0.75, and the incoming one at -460 plus direction with
            // alpha 0.25. Squaring keeps the crossfade slow at the start, and the width is clamped
            // to at least 1.
            val total = width.toFloat().coerceAtLeast(1.0f)
            val progress = (kotlin.math.abs(offset) / total).coerceIn(0.0f, 1.0f)
            val eased = progress * progress
            image.translationX = offset
            image.alpha = 1.0f - eased
            next.translationX = offset * 0.92f + direction
            next.alpha = eased
        }

        @JvmStatic
        fun isCountedFile(file: File): Boolean {
            return VideoPathCache.isKnownVideo(file.absolutePath) || MediaFileUtils.isVideoFile(file)
        }

        @JvmStatic
        fun applyPathStatus(controller: WallpaperController, path: String) {
            val isVideoResult = MediaFileUtils.isVideoFile(File(path))
            val dynEnabled = controller.isDynamicEnabled()
            when {
                isVideoResult && !dynEnabled -> controller.showToast(R.string.wallpaper_online_dynamic_required)
                !isVideoResult && dynEnabled -> controller.showToast(R.string.wallpaper_online_image_in_dynamic)
                controller.applyPath(path) -> {
                    controller.showToast(R.string.wallpaper_online_updated)
                    controller.scheduleAutoSwitch()
                }
                else -> controller.showToast(R.string.wallpaper_online_failed)
            }
            (controller.viewProvider.invoke() as View?)?.let { controller.updateCountLabels(it, null) }
        }

        @JvmStatic
        fun findMatchingFile(path: String, files: List<File>): String? {
            val targetKey = MediaFileUtils.canonicalPath(path)
            files.firstOrNull { MediaFileUtils.canonicalKey(it) == targetKey }?.let {
                return MediaFileUtils.canonicalKey(it)
            }
            val baseName = File(path).name
            if (baseName.isBlank()) return null
            val nearby = files.firstOrNull { it.name.equals(baseName, ignoreCase = true) } ?: return null
            return MediaFileUtils.canonicalKey(nearby)
        }

        @JvmStatic
        fun findTitleView(root: View): TextView? {
            val card = root.findViewById<View?>(R.id.tv_wallpaper)
            return card?.findViewById(R.id.wallpaperStatus)
        }
    }
}

/**
 * Second name for WallpaperController; both names refer to the same class.
 */
typealias DynamicWallpaperController = WallpaperController
