/*
 * Keeps the lyric window's settings in the "launcher_prefs" preferences and starts, stops and
 * refreshes the window through LyricController. Reads go through volatile caches that the setters
 * fill first and that reload clears, and the display mode is read only after migrateLegacyPrefs
 * has turned the old banner value into window settings. Work that starts or refreshes the window
 * is posted to the main-looper handler as single pending tasks. A new request cancels the stored
 * task first, so at most one delayed start and one delayed refresh wait at a time. The active flag
 * decides whether a start runs now or after the eight-second delay.
 */
package app.lyrics

import com.fenvevia.qiangu.launcher.R
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import app.apps.RefreshTask
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.dispatch.MathUtils
import app.launcher.control.MainThreadTask
import app.launcher.task.LauncherTask2
import app.launcher.ui.MediaControlGate
import app.music.MusicPlaybackHub
import app.util.LauncherUtils
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

object LyricWindowController {
    /**
     * Runs the delayed start and refresh tasks; pendingStart and pendingRefresh are removed from
     * this handler before they are replaced.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Told of enable changes by setWindowEnabled; each call is wrapped in runCatching, so a
     * listener that throws does not stop the others.
     */
    val listeners = CopyOnWriteArrayList<MediaControlGate>()
    /**
     * This object only ever sets the flag to true; once true, startLyricWindow starts the
     * controller at once instead of after the delay.
     */
    val active = AtomicBoolean(false)
    var pendingStart: MainThreadTask? = null
    var pendingRefresh: RefreshTask? = null
    /**
     * Raised on every cancelPendingRefresh, so each RefreshTask built in scheduleRefresh gets the
     * number current when it was queued.
     */
    var requestCounter = 0
    /**
     * Null means the preference has not been read yet; setKaraokeEnabled fills it and reload
     * clears it.
     */
    @Volatile var karaokeEnabledCache: Boolean? = null
    @Volatile var cachedIntPref: Int? = null
    @Volatile var hideWhenNotPlayingCache: Boolean? = null
    @Volatile var cachedIsLowMemory: Boolean = false
    /**
     * Read once from isLowRamDevice and kept, because that property belongs to the device; reload
     * does not clear it.
     */
    @Volatile var cachedIsLowRam: Boolean? = null
    /**
     * -1 marks that no memory check has run yet, so the first call to isLowMemory always queries
     * the system.
     */
    @Volatile var cachedMemoryCheckTime: Long = -1L

    /**
     * A stored day count that matches no entry falls back to Days30, and so does a missing key,
     * which reads as 30.
     */
    fun getCacheLevel(context: Context): CacheLevel {
        val prefs = LauncherUtils.openPreferences(0, context, "context", "launcher_prefs")
        val days = prefs.getInt("lyric_cache_days", 30)
        return CacheLevel.entries.firstOrNull { it.days == days } ?: CacheLevel.Days30
    }

    /**
     * The when is exhaustive over every CacheLevel, so adding an entry without a label fails to
     * compile.
     */
    fun getCacheLevelLabel(level: CacheLevel): Int {
        return when (level) {
            CacheLevel.Off -> R.string.lyrics_cache_label_off
            CacheLevel.Day1 -> R.string.lyrics_cache_label_1
            CacheLevel.Day7 -> R.string.lyrics_cache_label_7
            CacheLevel.Days30 -> R.string.lyrics_cache_label_30
            CacheLevel.Forever -> R.string.lyrics_cache_label_forever
        }
    }

    /**
     * Removing the stored task before clearing the field makes sure a queued refresh never runs
     * after this call.
     */
    fun cancelPendingRefresh() {
        requestCounter++
        pendingRefresh?.let(mainHandler::removeCallbacks)
        pendingRefresh = null
    }

    /**
     * Migrating first turns a legacy 1 into 0 before the read; only 2 gives Desktop, and every
     * other value gives Window.
     */
    fun getDisplayMode(context: Context): DisplayMode {
        val appContext = context.applicationContext
        migrateLegacyPrefs(appContext)
        val prefs = appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        return when (prefs.getInt("lyric_display_mode", 0)) {
            2 -> DisplayMode.Desktop
            else -> DisplayMode.Window
        }
    }

    fun isLyricWindowEnabled(context: Context): Boolean {
        val prefs = LauncherUtils.openPreferences(0, context, "context", "launcher_prefs")
        return prefs.getBoolean("lyric_window_enabled", false)
    }

    /**
     * The cache is filled on the first read, so a later change made only in storage is seen only
     * after reload.
     */
    fun isHideWhenNotPlaying(context: Context): Boolean {
        val cached = hideWhenNotPlayingCache
        if (cached != null) return cached
        val value = LauncherUtils.getBooleanPref(0, context, "launcher_prefs", "lyric_hide_when_not_playing", false)
        hideWhenNotPlayingCache = value
        return value
    }

    /**
     * Word highlighting needs the setting turned on and the device not low on memory; the memory
     * check is throttled.
     */
    fun isKaraokeActive(context: Context): Boolean {
        return isKaraokeEnabled(context) && !isLowMemory(context)
    }

    fun isKaraokeEnabled(context: Context): Boolean {
        val cached = karaokeEnabledCache
        if (cached != null) return cached
        val value = LauncherUtils.getBooleanPref(0, context, "launcher_prefs", "lyric_karaoke_enabled", false)
        karaokeEnabledCache = value
        return value
    }

    /**
     * Example: a check at 10000 ms stores its result, a call at 12000 ms returns the stored
     * result, and a call at 13000 ms queries again because the difference is no longer below 3000.
     */
    fun isLowMemory(context: Context): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The result is cached for three seconds
        if (cachedMemoryCheckTime >= 0L && now - cachedMemoryCheckTime < 3000L) {
            return cachedIsLowMemory
        }
        
        // Without the service the answer is false, but it is still stamped, so the next query
        // waits the same three seconds.
        val am = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (am == null) {
            cachedIsLowMemory = false
            cachedMemoryCheckTime = now
            return false
        }
        
        val isLowRam = cachedIsLowRam ?: run {
            val lowRam = am.isLowRamDevice
            cachedIsLowRam = lowRam
            lowRam
        }
        
        // A low-RAM device always counts as low memory; on other devices the system lowMemory flag
        // decides, and a thrown error counts as not low.
        val isLow = if (isLowRam) {
            true
        } else {
            val info = ActivityManager.MemoryInfo()
            runCatching {
                am.getMemoryInfo(info)
                info.lowMemory
            }.getOrDefault(false)
        }
        
        cachedIsLowMemory = isLow
        cachedMemoryCheckTime = now
        return isLow
    }

    fun isLocalEnabled(context: Context): Boolean {
        val prefs = LauncherUtils.openPreferences(0, context, "context", "launcher_prefs")
        return prefs.getBoolean("lyric_local_enabled", true)
    }

    // Moves the settings of the old banner mode (1) over to the window mode (0)
    fun migrateLegacyPrefs(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // Runs only while the stored mode is 1; it writes 0, and apply updates the in-memory
        // preferences at once, so later calls return here.
        if (prefs.getInt("lyric_display_mode", 0) != 1) return
        
        // The lock flag goes through putBooleanPref and not through the editor below.
        LauncherUtils.putBooleanPref(0, appContext, "launcher_prefs", "lyric_window_locked", prefs.getBoolean("lyric_banner_locked", false))
        val widthPx = prefs.getInt("lyric_banner_width_px", 0)
        val heightPx = prefs.getInt("lyric_banner_height_px", 0)
        val editor = prefs.edit()
        editor.putInt("lyric_display_mode", 0)
        // Size and position are copied only when both banner sizes are positive; a width of 600
        // with a height of 0 moves just the mode.
        if (widthPx > 0 && heightPx > 0) {
            editor.putInt("lyric_window_width_px", widthPx)
            editor.putInt("lyric_window_height_px", heightPx)
            if (prefs.contains("lyric_banner_x")) {
                editor.putFloat("lyric_window_x", prefs.getFloat("lyric_banner_x", 0f))
            }
            if (prefs.contains("lyric_banner_y")) {
                editor.putFloat("lyric_window_y", prefs.getFloat("lyric_banner_y", 120f))
            }
        }
        editor.apply()
    }

    /**
     * Disabled means nothing happens. A running but suppressed controller gets a delayed refresh,
     * and a running one that is not suppressed is left alone. Otherwise the window is started.
     */
    fun refreshLyricWindow(context: Context) {
        if (!isLyricWindowEnabled(context)) return
        if (LyricController.active.get()) {
            if (LyricController.isSuppressed()) {
                scheduleRefresh(context)
            }
            return
        }
        startLyricWindow(context)
    }

    fun saveWindowLayout(context: Context, widthPx: Int, heightPx: Int, x: Int, y: Int, reqW: Int, reqH: Int) {
        val appContext = context.applicationContext
        // Desktop mode keeps no window layout, so nothing is saved there.
        if (getDisplayMode(appContext) != DisplayMode.Window) return
        migrateLegacyPrefs(appContext)

        val scale = LanguageManager.getScreenSize(appContext).first.toInt()
        val (adjW, adjH) = LyricSizeCalculator.fitWindowSize(appContext, widthPx, heightPx, reqW, reqH)
        val finalWidthPx = adjW.coerceAtLeast(1)
        val finalHeightPx = adjH.coerceAtLeast(1)

        val percentEditor = appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putInt("lyric_window_width_px", finalWidthPx)
            .putInt("lyric_window_height_px", finalHeightPx)

        // The two values act as the lower and upper width bounds; the requested width is clamped
        // between them to give the midpoint.
        val (baseWidth, baseHeight) = LyricSizeCalculator.getWidthRange(scale, appContext, reqW)
        val middleWidth = MathUtils.clamp(reqW, baseWidth, baseHeight)

        // Widths up to the middle map to 0..50 percent, wider ones to 50..100 percent
        val labelMode = if (finalWidthPx <= middleWidth) {
            val denominator = (middleWidth - baseWidth).coerceAtLeast(1)
            val rawPercent = (50f * (finalWidthPx - baseWidth) / denominator).roundToInt()
            MathUtils.clamp(rawPercent, 0, 50)
        } else {
            val denominator = (baseHeight - middleWidth).coerceAtLeast(1)
            val rawPercent = (50f * (finalWidthPx - middleWidth) / denominator + 50).roundToInt()
            MathUtils.clamp(rawPercent, 50, 100)
        }
        
        // The size and percent are committed together, and the position is written in a separate
        // edit.
        percentEditor.putInt("lyric_window_size_percent", labelMode).apply()
        appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putFloat("lyric_window_x", x.toFloat())
            .putFloat("lyric_window_y", y.toFloat())
            .apply()
    }

    /**
     * The pending refresh is cancelled first so no queued refresh restarts the window. The
     * controller is then suspended, its queued retry and start runnables are removed, and its
     * overlay is hidden before the session is reset.
     */
    fun stopLyricWindow() {
        cancelPendingRefresh()
        LyricController.suspended = true
        LyricController.cancelScroll()
        LyricController.overlay.autoHide.clear()
        LyricSizeCalculator.hide()
        LyricController.handler.removeCallbacks(LyricController.retryRunnable)
        LyricController.handler.removeCallbacks(LyricController.startRunnable)
        LyricController.cancelDelayed()
        LyricController.overlay.setVisible(false)
        LyricController.resetSession()
        LyricController.vehicleSwitching = false
        MusicPlaybackHub.setRadioActive(false)
    }

    /**
     * mediaPending is raised before the settings screen opens and lowered again if the activity
     * cannot be started.
     */
    fun requestOverlayPermission(context: Context) {
        LauncherHelper.mediaPending = true
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure {
            LauncherHelper.mediaPending = false
        }
    }

    /**
     * Posts the redraw task only while the controller runs.
     */
    fun requestRedraw() {
        if (LyricController.active.get()) {
            LyricController.handler.post(LauncherTask2(29))
        }
    }

    /**
     * Each call cancels the one before it, so several calls within 120 ms lead to a single refresh
     * 120 ms after the last of them.
     */
    fun scheduleRefresh(context: Context) {
        val appContext = context.applicationContext
        cancelPendingRefresh()
        val task = RefreshTask(requestCounter, appContext, 1)
        pendingRefresh = task
        mainHandler.postDelayed(task, 120L)
    }

    /**
     * Returns false only when a switch away from Desktop lacks overlay permission, which opens the
     * permission screen. Asking for the mode already stored returns true with no checks.
     */
    fun setDisplayMode(context: Context, mode: DisplayMode): Boolean {
        val appContext = context.applicationContext
        migrateLegacyPrefs(appContext)
        val prefs = appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val current = when (prefs.getInt("lyric_display_mode", 0)) {
            2 -> DisplayMode.Desktop
            else -> DisplayMode.Window
        }
        if (current == mode) return true
        
        if (mode != DisplayMode.Desktop && !Settings.canDrawOverlays(appContext)) {
            requestOverlayPermission(appContext)
            return false
        }
        
        prefs.edit().putInt("lyric_display_mode", mode.value).apply()
        if (!isLyricWindowEnabled(appContext)) return true
        
        // When the controller is not running, it is started only if the window was already marked
        // active. A running controller restarts in the new mode on its own handler thread, and
        // runs directly if the caller is already on that thread.
        if (!LyricController.active.get()) {
            if (active.get()) {
                LyricController.start(appContext)
            }
            return true
        }
        
        if (LyricController.active.get()) {
            val task = Runnable { LyricController.doStart(appContext, true) }
            if (Looper.myLooper() == LyricController.handler.looper) {
                task.run()
            } else {
                LyricController.handler.post(task)
            }
        }
        return true
    }

    /**
     * Turning the window on outside Desktop mode without overlay permission opens the permission
     * screen and returns false without any change. Asking for the stored state again still repeats
     * the side effects. Enabling cancels the delayed start, marks the window active, notifies the
     * listeners and posts task 10. Disabling cancels the refresh and resets the controller.
     */
    fun setWindowEnabled(context: Context, enabled: Boolean): Boolean {
        val appContext = context.applicationContext
        if (enabled) {
            val isDesktop = getDisplayMode(appContext) == DisplayMode.Desktop
            if (!isDesktop && !Settings.canDrawOverlays(appContext)) {
                requestOverlayPermission(appContext)
                return false
            }
        }
        val prefs = appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val currentEnabled = prefs.getBoolean("lyric_window_enabled", false)
        
        if (currentEnabled == enabled) {
            if (enabled) {
                pendingStart?.let(mainHandler::removeCallbacks)
                pendingStart = null
                active.set(true)
                listeners.forEach { runCatching { it.onEnabledChanged(true) } }
                mainHandler.post(MainThreadTask(appContext, 10))
            } else {
                cancelPendingRefresh()
                LyricController.reset()
            }
            return true
        }
        
        // A real change is stored before the listeners are notified, so a listener that reads
        // isLyricWindowEnabled sees the new value.
        prefs.edit().putBoolean("lyric_window_enabled", enabled).apply()
        listeners.forEach { runCatching { it.onEnabledChanged(enabled) } }
        pendingStart?.let(mainHandler::removeCallbacks)
        pendingStart = null
        active.set(true)
        
        if (enabled) {
            mainHandler.post(MainThreadTask(appContext, 11))
        } else {
            cancelPendingRefresh()
            LyricController.reset()
        }
        return true
    }

    fun setHideWhenNotPlaying(context: Context, enabled: Boolean) {
        // The cache is set before the write, so isHideWhenNotPlaying sees the new value at once;
        // the current lyrics are then shown again on the controller thread.
        hideWhenNotPlayingCache = enabled
        LauncherUtils.putBooleanPref(0, context, "launcher_prefs", "lyric_hide_when_not_playing", enabled)
        if (isLyricWindowEnabled(context) && LyricController.active.get()) {
            if (LyricController.active.get()) {
                LyricController.handler.post { 
                    LyricController.showRaw(LyricController.currentLyrics, 0, true) 
                }
            }
        }
    }

    fun setKaraokeEnabled(context: Context, enabled: Boolean) {
        // Same order as setHideWhenNotPlaying, followed by the redraw task that requestRedraw also
        // posts.
        karaokeEnabledCache = enabled
        LauncherUtils.putBooleanPref(0, context, "launcher_prefs", "lyric_karaoke_enabled", enabled)
        if (isLyricWindowEnabled(context) && LyricController.active.get()) {
            if (LyricController.active.get()) {
                LyricController.handler.post(LauncherTask2(29))
            }
        }
    }

    /**
     * This setting is not cached, so isLocalEnabled reads storage on every call.
     */
    fun setLocalEnabled(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("lyric_local_enabled", enabled).apply()
        if (isLyricWindowEnabled(context)) {
            if (LyricController.active.get()) {
                LyricController.refreshCurrent()
            }
        }
    }

    /**
     * While the window is disabled this only marks it active, so a later start runs at once. An
     * enabled window that is already active starts immediately. Otherwise one delayed start is
     * queued, and calls made while it waits add nothing.
     */
    fun startLyricWindow(context: Context) {
        val appContext = context.applicationContext
        val isEnabled = isLyricWindowEnabled(appContext)
        
        if (!isEnabled) {
            active.set(true)
            return
        }
        
        if (active.get()) {
            LyricController.start(appContext)
            return
        }
        
        // Start is delayed by eight seconds
        if (pendingStart == null) {
            val runnable = MainThreadTask(appContext, 9)
            pendingStart = runnable
            mainHandler.postDelayed(runnable, 8000L)
        }
    }

    // ── the calls other parts make under these names ───────────────────

    fun isEnabled(context: Context): Boolean = isLyricWindowEnabled(context)

    fun setEnabled(context: Context, enabled: Boolean): Boolean = setWindowEnabled(context, enabled)

    /** The launcher came back: the lyric window starts or refreshes if it is on. */
    fun onLauncherResumed(context: Context) = refreshLyricWindow(context)

    /** Puts the lyric window back above other windows after the launcher was brought to front. */
    fun restoreOnTop() {
        // Reattaching is skipped when the controller is not running or has no stored application
        // context.
        if (!LyricController.active.get()) return
        LyricController.handler.post { LyricController.appContext?.let { LyricController.attachOverlay(it, true) } }
    }

    // ── read by the lyric engine (as LyricSettings) ─────────────────────

    /** lyric_offset_ms, clamped to ±5 s, once read; cleared by [reload]. */
    @Volatile var cachedOffsetMs: Int? = null

    fun displayMode(context: Context): DisplayMode = getDisplayMode(context)

    /** Forgets the cached settings so the next read sees the stored values. */
    fun reload(context: Context) {
        // Only the settings caches are cleared; the memory-check caches and the low-RAM flag stay
        // as they are.
        migrateLegacyPrefs(context.applicationContext)
        cachedOffsetMs = null
        karaokeEnabledCache = null
        hideWhenNotPlayingCache = null
    }

    fun hideWhenIdle(context: Context): Boolean = isHideWhenNotPlaying(context)

    fun isLocalLyricsEnabled(context: Context): Boolean = isLocalEnabled(context)

    fun isWordHighlightEnabled(context: Context): Boolean = isKaraokeEnabled(context)
}

/**
 * Lets the lyric engine refer to this same object under the name LyricSettings.
 */
typealias LyricSettings = LyricWindowController
