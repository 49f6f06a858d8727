/*
 * Dispatches nav bar, overlay and AC-bridge work by opcode, one branch per action, so a single
 * Runnable class can be posted to any handler. Many branches reach the nav bar through the
 * accessibility service's static instance, with a null check at each step, so a task that runs
 * while the service or its nav bar is gone does nothing. Opcode 22 re-localizes the overlays after
 * a language change, 23 to 28 drive the AC bridge's connect and sync state, and any unlisted
 * opcode schedules a delayed bridge read. Some branches wrap their work in runCatching so that a
 * failing refresh does not throw out of run.
 */
package app.boot

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.WindowManager
import app.apps.LicenseManager
import app.dispatch.MathUtils
import app.cynetor.CyneTorOverlay
import app.cynetor.DoorWarningController
import app.launcher.nav.DeviceFeatureFlags
import app.launcher.ui.PromptDialogUtil
import app.log.Logger
import app.lyrics.IndexedRunnable
import app.lyrics.LyricController
import app.lyrics.LyricWindowController
import app.velnovik.NavBarSpectrumPrefs
import app.overlay2.ReleaseFlags
import app.statusbar.AttachRetryTask
import app.statusbar.StatusBarCover
import app.steeringwheel.SwcVoiceAcPanel
import app.trafficlight.DeviceInfo
import app.trafficlight.DisplayStatus
import app.trafficlight.TrafficLightManager
import app.trafficlight.TrafficLightWindow
import app.trafficlight.TrafficStates
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.FileReceiveUploadService
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.WallpaperUploadService
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.nav.AcDesktopDebugLog
import com.fenvevia.qiangu.launcher.gearbox.GearboxTaskRunner
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCenterHost
import java.util.Date

/**
 * opcode is fixed at construction, and values outside 0..28 fall to the else branch, which
 * schedules a delayed AC read.
 */
class NavBarActionTask(val opcode: Int) : Runnable {
    override fun run() {
        when (opcode) {
            0 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = PromptDialogUtil.shownDialog
                val f = PromptDialogUtil.cachedHelper
                // Runs the cached helper if one is set; with none cached, opcode 0 does nothing.
                f?.invoke()
                return
            }
            1 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = Analytics
                Analytics.report(false, true)
                return
            }
            2 -> {
                val s = LauncherNavBarAccessibilityService.instance
                // The retry is posted as AttachRetryTask(3) to the status bar cover's main
                // handler, so it runs on that handler's thread and not inline here.
                StatusBarCover.mainHandler.post(AttachRetryTask(3))
                return
            }
            3 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = ReleaseFlags.mainHandler
                val f = ReleaseFlags.timeOverlay
                // No layout update happens while no time overlay is set.
                if (f != null) {
                    f.updateLayout()
                }
                return
            }
            4 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LyricWindowController.mainHandler
                // IndexedRunnable(4) is posted to the lyric handler only while the active flag is
                // set; otherwise nothing is queued.
                if (LyricController.active.get()) {
                    LyricController.handler.post(
                        IndexedRunnable(4)
                    )
                }
                return
            }
            5 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = TrafficLightWindow.mainHandler
                // Unlike the posted tasks above, the traffic light window is updated directly on
                // the thread running this task.
                TrafficLightWindow.update()
                return
            }
            6 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                val m1 = e?.navBar
                // With no service or no nav bar, the position update is skipped.
                m1?.updateWindowPosition()
                return
            }
            7 -> {
                val s = LauncherNavBarAccessibilityService.instance
                // Exceptions from the spectrum refresh are caught here so they do not escape run;
                // opcodes 17 and 19 use the same pattern.
                val result = runCatching {
                    val e = LauncherNavBarAccessibilityService.instance
                    val m1 = e?.navBar
                    m1?.refreshSpectrum()
                }
                if (result.exceptionOrNull() != null) {
                    val h = Logger
                }
                return
            }
            8 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                val m1 = e?.navBar
                // refreshLayout is also reached from opcode 17 after the saved button order is
                // applied.
                m1?.refreshLayout()
                return
            }
            9 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                val m1 = e?.navBar
                if (m1 != null) {
                    val ctx = m1.context
                    // Sensitivity is applied only when the spectrum preference is true and
                    // LicenseManager.isAppUnlocked returns true for this context; if either is
                    // false, the controller is left untouched.
                    if (LauncherUtils.openPreferences(0, ctx, "context", "launcher_prefs")
                            .getBoolean("nav_bar_spectrum_enabled", false) &&
                        LicenseManager.isAppUnlocked(ctx)
                    ) {
                        // The controller is ensured before it is read, yet it may still be null or
                        // destroyed afterwards, and both cases skip the update.
                        m1.ensureSpectrumController()
                        val f = m1.spectrumController
                        if (f != null && !f.destroyed) {
                            val g = f.capture
                            // A null capture means no sensitivity is set.
                            if (g != null) {
                                val h = f.appContext.applicationContext
                                    .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                                val i = h.getInt("nav_bar_spectrum_sensitivity_percent", 50)
                                // The percent is read from the controller's own
                                // application-context preferences, defaults to 50 and is passed
                                // through MathUtils.clamp with bounds 10 and 100, then divided by
                                // 50: a stored 50 gives 1.0, 10 gives 0.2 and 100 gives 2.0.
                                val j = MathUtils.clamp(i, 10, 100)
                                g.sensitivity = j.toFloat() / 50.0f
                            }
                        }
                    }
                }
                return
            }
            10 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                val m1 = e?.navBar
                m1?.refreshWindowOrientation()
                return
            }
            11 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                val m1 = e?.navBar
                if (m1 != null) {
                    val lock = m1.lock
                    // pendingShow is cleared and the deferred show scheduled under the nav bar's
                    // lock, the same lock opcode 16 holds while it sets pendingShow and hides, so
                    // a show and a hide cannot interleave.
                    synchronized(lock) {
                        m1.pendingShow = false
                        val f = DeviceFeatureFlags.flags
                        // A show is scheduled only if the nav bar is not suppressed and its root
                        // view exists and is VISIBLE; a null rootView gives null, which is unequal
                        // to VISIBLE, so nothing is scheduled.
                        if (!DeviceFeatureFlags.isNavBarSuppressed(m1.context) &&
                            m1.rootView?.visibility == View.VISIBLE
                        ) {
                            m1.scheduleDeferredShow()
                            m1.updateSpectrumState()
                        }
                    }
                }
                return
            }
            12 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                e?.navBar?.scheduleClimateWarmup()
                return
            }
            13 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                // navBarController may be null even when the nav bar exists, and then nothing is
                // refreshed.
                val f = e?.navBar?.navBarController
                f?.refreshState()
                return
            }
            14 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                val m1 = e?.navBar
                // isEnabled is checked against the nav bar's context before the controller is
                // created, and again against the controller's appContext before the strip views
                // are updated.
                if (m1 != null && NavBarSpectrumPrefs.isEnabled(m1.context)) {
                    m1.ensureSpectrumController()
                    val h = m1.spectrumController
                    if (h != null && !h.destroyed) {
                        val i = h.appContext
                        val j = NavBarSpectrumPrefs.getSpectrumStyle(i)
                        val k = NavBarSpectrumPrefs.getSpectrumColors(i)
                        val l = NavBarSpectrumPrefs.getThicknessPx(i)
                        // Colors and thickness are applied to the controller even when it is
                        // stopped or inactive; only the strip view update below requires it to be
                        // running.
                        h.applyColors(k, l)
                        if (NavBarSpectrumPrefs.isEnabled(i) &&
                            !h.stopped && h.isActive()
                        ) {
                            h.stripViews.update(j, k, l)
                        }
                    }
                }
                return
            }
            15 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                e?.refreshOverlays()
                return
            }
            16 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                val m1 = e?.navBar
                if (m1 != null) {
                    val lock = m1.lock
                    // pendingShow is set, the bar hidden and the edge receiver unregistered as one
                    // step under the lock; with a null edgeController only the hide happens.
                    synchronized(lock) {
                        m1.pendingShow = true
                        m1.hideTemporarily()
                        m1.edgeController?.unregisterReceiver()
                    }
                }
                return
            }
            17 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val result = runCatching {
                    val e = LauncherNavBarAccessibilityService.instance
                    val m1 = e?.navBar
                    if (m1 != null) {
                        val f = LauncherSystemBars.engineActive
                        // The saved order is reapplied only when isOemNavBarDisabled returns true
                        // and the root view exists; a null reorderController skips the reorder,
                        // but refreshLayout still runs.
                        if (LauncherSystemBars.isOemNavBarDisabled(m1.context) &&
                            m1.rootView != null
                        ) {
                            m1.reorderController?.applySavedOrder()
                            m1.refreshLayout()
                        }
                    }
                }
                if (result.exceptionOrNull() != null) {
                    val h = Logger
                }
                return
            }
            18 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                e?.navBar?.refreshBackgroundOnly()
                return
            }
            19 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val result = runCatching {
                    val e = LauncherNavBarAccessibilityService.instance
                    val m1 = e?.navBar
                    // A null service or nav bar skips the refresh, and any exception from it is
                    // caught by the runCatching.
                    m1?.refreshAfterConfigChange()
                }
                if (result.exceptionOrNull() != null) {
                    val h = Logger
                }
                return
            }
            20 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                e?.refreshNavBar()
                return
            }
            21 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                // Same call as opcode 20.
                e?.refreshNavBar()
                return
            }
            22 -> {
                val s = LauncherNavBarAccessibilityService.instance
                val e = LauncherNavBarAccessibilityService.instance
                if (e != null) {
                    // Order matters here: the display mode is reloaded first, then the views are
                    // rebuilt with the "languageChange" reason, then GearboxTaskRunner(29) is
                    // posted to the status bar cover's handler and not run inline.
                    DisplayMode.reload()
                    e.rebuildViews("languageChange")
                    StatusBarCover.mainHandler.post(
                        GearboxTaskRunner(29)
                    )
                    val f = ReleaseFlags.mainHandler
                    val g = ReleaseFlags.timeOverlay
                    // Only a shown time overlay is re-localized: its hint is reloaded with "1" as
                    // the format argument, and the date-time is redrawn with the current Date only
                    // while the overlay is active.
                    if (g != null && g.shown) {
                        val h = AppContextHolder.ContextUtils.localize(g.context)
                        g.hintText?.text = h.getString(
                            R.string.key_hint_release_feature_enabled,
                            "1"
                        )
                        if (g.active) {
                            g.updateDateTime(Date())
                        }
                    }
                    val h = TrafficLightWindow.mainHandler
                    val trafficHandler = TrafficLightManager.mainHandler
                    val j = TrafficLightManager.lastCross
                    // The last crossing, if any, is rebuilt into a result and dispatched; when
                    // there is no crossing or the build yields null, the last result's status is
                    // dispatched instead, but only if that result has not expired, and with
                    // neither nothing is dispatched.
                    val k = if (j != null) {
                        TrafficLightManager.buildResult(j)
                    } else {
                        null
                    }
                    if (k != null) {
                        TrafficLightManager.dispatch(k)
                    } else {
                        val l = TrafficLightManager.lastResult
                        if (l != null && !l.expired) {
                            val version = DeviceInfo.stateVersion
                            TrafficLightManager.dispatch(TrafficStates.fromStatus(l.status))
                        }
                    }
                    val trafficService = LauncherNavBarAccessibilityService.instance
                    // An enabled traffic light window is detached and attached again to the
                    // service, then shown the last result, or a WAITING_GPS state when none
                    // exists; exceptions from showInfo are caught.
                    if (trafficService != null && TrafficLightWindow.isEnabled(trafficService)) {
                        val state = TrafficLightManager.lastResult ?: run {
                            val version = DeviceInfo.stateVersion
                            TrafficStates.fromStatus(DisplayStatus.WAITING_GPS)
                        }
                        TrafficLightWindow.detach()
                        TrafficLightWindow.attach(trafficService)
                        val result = runCatching {
                            TrafficLightWindow.view?.showInfo(state)
                        }
                        if (result.exceptionOrNull() != null) {
                            val logger = Logger
                        }
                    }
                    val lyricHandler = LyricWindowController.mainHandler
                    val controller = LyricController
                    // The lyric overlay is refreshed only when the controller has an app context,
                    // is active and its overlay is showing; lastLines is cleared before the
                    // message or refresh below.
                    if (LyricController.appContext != null &&
                        LyricController.active.get()
                    ) {
                        val overlay = LyricController.overlay
                        if (overlay.isShowing()) {
                            overlay.lastLines = null
                            val hint = overlay.hintView
                            // The waiting hint is re-localized only while the hint view is visible
                            // and the overlay has an app context.
                            if (hint != null && hint.visibility == View.VISIBLE) {
                                val overlayContext = overlay.appContext
                                if (overlayContext != null) {
                                    hint.text =
                                        AppContextHolder.ContextUtils.localize(overlayContext).getString(
                                            R.string.nowplaying_hint_waiting
                                        )
                                }
                            }
                            // Choice of message: a vehicle media source shows the vehicle-media
                            // hint, an empty lyric list shows the no-lyrics hint, and otherwise
                            // the lyrics are refreshed at once.
                            if (LyricController.mediaSource ==
                                MusicSource.VehicleMedia
                            ) {
                                controller.showMessage(
                                    LyricController.loadString(
                                        R.string.nowplaying_hint_vehicle_media
                                    )
                                )
                            } else if (LyricController.lyricLines.lines.isEmpty()) {
                                controller.showMessage(
                                    LyricController.loadString(
                                        R.string.nowplaying_hint_no_lyrics
                                    )
                                )
                            } else {
                                LyricController.refreshNow()
                            }
                        }
                    }
                    val doorOverlay = DoorWarningController.overlay
                    val doorService = LauncherNavBarAccessibilityService.instance
                    val doorContext = LauncherNavBarAccessibilityService.instance
                    if (doorContext != null) {
                        val doorLock = DoorWarningController.lock
                        // Under the door warning lock the current overlay is hidden in both
                        // branches; when door or trunk warning is enabled a new CyneTorOverlay is
                        // created and stored, and if show() returns false or anything throws, the
                        // stored overlay is reset to null, so a failed overlay is not kept.
                        synchronized(doorLock) {
                            val enabled = DoorWarningController.isDoorWarningEnabled(doorContext) ||
                                DoorWarningController.isTrunkWarningEnabled(doorContext)
                            if (!enabled) {
                                DoorWarningController.hideOverlay()
                            } else {
                                DoorWarningController.hideOverlay()
                                val result = runCatching {
                                    val o = doorContext.getSystemService("window") as WindowManager
                                    val p = CyneTorOverlay(doorContext, o)
                                    DoorWarningController.overlay = p
                                    if (!p.show()) {
                                        DoorWarningController.overlay = null
                                        val r = Logger
                                        return@runCatching
                                    }
                                    val q = doorContext.applicationContext
                                    // The door state is pushed with the application context only
                                    // after show() succeeds.
                                    DoorWarningController.updateDoorWarning(q)
                                }
                                if (result.exceptionOrNull() != null) {
                                    DoorWarningController.overlay = null
                                    val logger = Logger
                                }
                            }
                        }
                    }
                    // The steering wheel voice AC panel is hidden when it is attached or its
                    // overlay view is still non-null.
                    if (SwcVoiceAcPanel.attached || SwcVoiceAcPanel.overlayView != null) {
                        SwcVoiceAcPanel.hide()
                    }
                    InstrumentCastCenterHost.refreshForLanguageChange()
                    val sessionCounter = FileReceiveUploadService.sessionCounter
                    // Each running upload service is sent its language-refresh action through
                    // startService; a service that is not running is not started.
                    if (LauncherHelper.isFileReceiveServiceRunning(e)) {
                        e.startService(
                            Intent(e, FileReceiveUploadService::class.java)
                                .setAction("com.fenvevia.qiangu.launcher.FILE_RECEIVE_REFRESH_LANGUAGE")
                        )
                    }
                    val wallpaperState = WallpaperUploadService.state
                    if (LauncherHelper.isWallpaperServiceRunning(e)) {
                        e.startService(
                            Intent(e, WallpaperUploadService::class.java)
                                .setAction("com.fenvevia.qiangu.launcher.WALLPAPER_LAN_REFRESH_LANGUAGE")
                        )
                    }
                    // The nav bar config refresh and ReleaseFlags.refresh run last, after all the
                    // overlays above have been handled.
                    e.navBar?.refreshAfterConfigChange()
                    ReleaseFlags.refresh()
                }
                return
            }
            23 -> {
                NavBarAcBridge.refreshIfConnected()
                return
            }
            24 -> {
                val s = NavBarAcBridge.appContext
                if (s != null) {
                    val bridge = NavBarAcBridge
                    // A connect is tried only when the bridge has an app context and the client
                    // does not report the vehicle as sleeping; the core service is ensured before
                    // connectAsync.
                    if (!NavBarAcBridge.getClient().isVehicleSleeping) {
                        AcCoreServiceLauncher.ensureCoreAvailable(s)
                        NavBarAcBridge.getClient().connectAsync()
                    }
                }
                return
            }
            25 -> {
                val bridge = NavBarAcBridge
                // Settle check after a connect: when connected it ends the bring-up and cancels
                // polling, and otherwise it schedules a poll tagged "settle-miss"; both paths then
                // notify listeners and refresh state with "attach".
                if (NavBarAcBridge.getClient().isConnected()) {
                    AcDesktopDebugLog.onConnectWaitDone(true)
                    AcCoreServiceLauncher.noteUsableCoreSeen()
                    NavBarAcBridge.resetConnectBringUp("settle-ok")
                    NavBarAcBridge.cancelConnectPoll()
                } else {
                    AcDesktopDebugLog.onConnectPending()
                    NavBarAcBridge.scheduleConnectPoll("settle-miss", false)
                }
                NavBarAcBridge.notifyConnectionState()
                bridge.refreshState("attach")
                return
            }
            26 -> {
                val bridge = NavBarAcBridge
                // The live-connecting flag is cleared before listeners are notified, and a miss
                // schedules a "live-miss" poll in place of the state refresh.
                NavBarAcBridge.setLiveConnecting(false)
                NavBarAcBridge.notifyConnectionState()
                if (NavBarAcBridge.getClient().isConnected()) {
                    bridge.refreshState("attach")
                } else {
                    NavBarAcBridge.scheduleConnectPoll("live-miss", false)
                }
                return
            }
            27 -> {
                val bridge = NavBarAcBridge
                // A failed live connect clears the flag, notifies listeners and schedules a
                // "live-fail" poll without checking the client.
                NavBarAcBridge.setLiveConnecting(false)
                NavBarAcBridge.notifyConnectionState()
                NavBarAcBridge.scheduleConnectPoll("live-fail", false)
                return
            }
            28 -> {
                // AC sync is paused only while the engine runs and no state listener remains. The
                // pause is posted as BridgeTask(3) rather than run here.
                if (NavBarAcBridge.engineRunning.get() &&
                    NavBarAcBridge.stateListeners.isEmpty()
                ) {
                    Log.i("NavBarAcBridge", "idle: pause AC sync")
                    NavBarAcBridge.mainHandler.post(BridgeTask(3))
                }
                return
            }
            else -> {
                NavBarAcBridge.scheduleDelayedRead()
                return
            }
        }
    }
}
