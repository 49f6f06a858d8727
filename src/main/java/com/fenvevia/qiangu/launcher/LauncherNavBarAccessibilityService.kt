package com.fenvevia.qiangu.launcher

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import app.boot.AttachFailure
import app.boot.BootCoordinator
import app.boot.BootLaunchReceiver
import app.boot.LauncherHelper
import app.boot.MusicSource
import app.boot.NavBarActionTask
import app.boot.NavBarOverlay
import app.boot.NavBarServiceTask
import app.boot.initScreenDensity
import app.foreground.ForegroundAppMonitor
import app.launcher.control.BackgroundTask
import app.launcher.nav.DisclaimerCallback
import app.launcher.nav.NavBarController
import app.launcher.nav.PickerDialogTask
import app.music.MediaSkipToggleAction
import app.music.MusicPlaybackHub
import app.settings.PermissionUtils
import app.steeringwheel.SteeringWheelAction
import app.steeringwheel.SteeringWheelKey
import app.steeringwheel.SwcControl
import app.steeringwheel.SwcVoiceAcPanel
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import launcher.dispatch.DispatchTask

/**
 * The accessibility service that hosts the launcher's own navigation bar ([NavBarOverlay], an
 * accessibility overlay window), passes foreground-package changes on and performs the global
 * back/home/recents actions for the nav-bar buttons.
 */
class LauncherNavBarAccessibilityService : AccessibilityService() {

    @JvmField val handler = Handler(Looper.getMainLooper())

    /** The nav bar overlay; callers name it navBar and navOverlay. */
    @JvmField var navBar: NavBarOverlay? = null

    val navOverlay: NavBarOverlay?
        get() = navBar

    val mainHandler: Handler
        get() = handler

    /** Overlay (re)initialisations since the service connected. */
    @JvmField var initCount = 0

    /** True between connecting and the first overlay initialisation. */
    @JvmField var initPending = false

    /** True while an attach of the nav bar window is under way. */
    @JvmField var attaching = false

    /** Set when attaching the overlay failed and the failure is not yet reported. */
    @JvmField var attachFailurePending = false

    private val screenReceiver = BootLaunchReceiver()
    private var screenReceiverRegistered = false

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        initScreenDensity()
        initPending = true
        // Screen-on and user-present only reach dynamically registered receivers.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        runCatching {
            registerReceiver(screenReceiver, filter)
            screenReceiverRegistered = true
        }
        handler.post { NavBarServiceTask(this, 1).invoke() }
        // The door warnings and the traffic light take their windows in this service again.
        handler.post(BackgroundTask(applicationContext, true, 4))
        BootCoordinator.onAccessibilityReady(this, "service-connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString()?.takeIf { it.isNotBlank() } ?: return
        // Foreground tracking, nav-bar hide probes and the forced-landscape check.
        handler.post(DispatchTask(pkg, this, event.className?.toString(), 5))
        if (pkg == PermissionUtils.foregroundPackage) return
        PermissionUtils.foregroundPackage = pkg
        ForegroundAppMonitor.currentPackage = pkg
        DisclaimerCallback.foregroundPackage = pkg
        NavBarController.onWindowChanged(this)
    }

    override fun onInterrupt() = Unit

    /** Holding the steering wheel's voice key opens the climate panel while that switch is on. */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == SteeringWheelKey.VOICE_ASSIST.key && event.action == KeyEvent.ACTION_DOWN &&
            event.isLongPress && SwcControl.isVoiceLongAcPanelEnabled(this)
        ) {
            SwcVoiceAcPanel.requestShow(this)
            return true
        }
        val action = when {
            event.keyCode == SteeringWheelKey.VOLUME_WHEEL_PRESS.key && SwcControl.isVolumeWheelPressMusic(this) ->
                SteeringWheelAction.MEDIA_PLAY_PAUSE
            else -> SteeringWheelKey.listAssistKeysExcluded().firstOrNull { it.key == event.keyCode }
                ?.let { SwcControl.getMapping(this, it) } ?: SteeringWheelAction.NONE
        }
        if (action == SteeringWheelAction.NONE) return super.onKeyEvent(event)
        // A mapped key acts once, on its first down; its other events are consumed with it.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val media = when (action) {
                SteeringWheelAction.MEDIA_PREVIOUS -> MediaSkipToggleAction.PREV
                SteeringWheelAction.MEDIA_NEXT -> MediaSkipToggleAction.NEXT
                SteeringWheelAction.MEDIA_PLAY_PAUSE -> MediaSkipToggleAction.TOGGLE
                else -> null
            }
            if (media == null) {
                SwcVoiceAcPanel.requestShow(this)
            } else {
                MusicPlaybackHub.enqueue(this) { context, controller ->
                    media.dispatch(controller, MusicPlaybackHub.currentState?.source ?: MusicSource.ThirdParty, context)
                }
            }
        }
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        handler.post(NavBarActionTask(10))
        handler.post(NavBarActionTask(19))
    }

    override fun onUnbind(intent: Intent?): Boolean {
        release()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun release() {
        if (screenReceiverRegistered) {
            runCatching { unregisterReceiver(screenReceiver) }
            screenReceiverRegistered = false
        }
        handler.removeCallbacksAndMessages(null)
        navBar?.tearDown()
        navBar = null
        if (instance === this) instance = null
    }

    /** Drops the nav bar window and builds it again from the current settings. */
    fun resetOverlays() {
        navBar?.tearDown()
        navBar = NavBarOverlay(this, getSystemService(WindowManager::class.java))
        attachNavBar()
    }

    /** Attaches the nav bar when it is not up and lays it out again. */
    fun refreshOverlays() {
        val bar = navBar ?: NavBarOverlay(this, getSystemService(WindowManager::class.java)).also { navBar = it }
        if (!bar.isOverlayShown()) attachNavBar()
        bar.refreshLayout()
    }

    /** Re-reads the nav-bar settings: attaches or removes the bar as they say. */
    fun refreshNavBar() {
        val bar = navBar ?: NavBarOverlay(this, getSystemService(WindowManager::class.java)).also { navBar = it }
        attachNavBar()
        bar.refreshLayout()
    }

    /** Views are inflated again, e.g. after a language change. */
    fun rebuildViews(reason: String) {
        Log.i(TAG, "rebuildViews: $reason")
        resetOverlays()
    }

    private fun attachNavBar() {
        val bar = navBar ?: return
        attaching = true
        val attached = bar.ensureAttached()
        attaching = false
        if (!attached) {
            attachFailurePending = true
            Log.w(TAG, "nav bar attach failed", bar.lastError)
            // Reported once, after the bar had time to come up by a later attach.
            val report = PickerDialogTask(this, 3, AttachFailure("attach", bar.lastError))
            handler.postDelayed({ report.invoke() }, 3_000L)
        } else if (AcCoreServiceLauncher.isUsableCoreUp()) {
            // The bar is up with the vehicle core ready (the core's boot step asks for a nav
            // sync once it is): the climate block is linked to the car.
            bar.scheduleClimateWarmup()
        }
    }

    companion object {
        private const val TAG = "LauncherNavBarA11y"

        @Volatile @JvmStatic var instance: LauncherNavBarAccessibilityService? = null

        /** The IME top edge last measured by the popups, with the time of that check. */
        @JvmField var cachedImeTop: Int? = null
        @JvmField var imeTopCheckedAt = 0L

        @JvmStatic fun refreshState() = LauncherHelper.requestNavInit()

        /** The nav bar height changed: the window takes its new height and position. */
        @JvmStatic fun notifyNavBarHeightChanged() {
            instance?.handler?.post(NavBarActionTask(10))
        }

        @JvmStatic fun requestNavUpdate() = LauncherHelper.requestNavUpdate()

        @JvmStatic fun reportEvent(event: String) {
            Log.w(TAG, "event: $event")
        }
    }
}
