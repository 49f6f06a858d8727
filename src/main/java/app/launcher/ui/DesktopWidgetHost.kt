/*
 * Keeps the ADB and accessibility status icons on a MainActivity's status strip up to date.
 * startStatusUpdates registers statusListener with AdbStateNotifier, draws the icons once and
 * posts refreshTask on a main-looper handler 5 seconds later. stopStatusUpdates undoes all three
 * and resets the icons' pulse and alpha. refreshStatusIcons maps each state to a drawable, a tint,
 * a content description and a pulse flag. refreshStatusIcons, startStatusUpdates and
 * stopStatusUpdates check isBindingReady before touching views; NavBarStatusController is another
 * name for this class.
 */
package app.launcher.ui

import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import app.boot.AdbStateNotifier
import app.boot.NavBarBootCoordinator
import app.dock.pip.DelayedTaskRunnable
import app.fileimport.JourneyUiCallback
import app.launcher.nav.AccessibilityState
import app.launcher.nav.AdbState
import app.launcher.task.ButtonClickListener2
import app.launcher.ActivityLauncher
import androidx.core.widget.ImageViewCompat
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import app.cards.DesktopCardType
import app.cards.DesktopCardVisibility

/**
 * Drives the status strip icons (ADB and accessibility state) of a MainActivity. The class also
 * carried a copy of media3's DefaultMediaClock (a second constructor over a StatusDispatcher); that
 * library copy has no caller and stays out of the build.
 */
class DesktopWidgetHost {

    // 桌面状态栏模式下表示状态刷新已启动
    private var isSyncSource: Boolean = false

    /**
     * host and handler are typed Any, but these vals are set only in the constructor, to a
     * MainActivity and a main-looper Handler, and every use casts them back.
     */
    val host: Any
    val handler: Any
    /**
     * Set by disableInteraction and never cleared, so that setup runs at most once per instance.
     */
    private var interactionDisabled = false
    /**
     * refreshTask is the runnable posted with a 5000 ms delay; statusListener is the object added
     * to and removed from AdbStateNotifier.listeners. Both are assigned in the constructor and
     * cast back at each use.
     */
    private var refreshTask: Any? = null
    private var statusListener: Any? = null

    constructor(activity: MainActivity) {
        host = activity
        handler = Handler(Looper.getMainLooper())
        refreshTask = DelayedTaskRunnable(4, this)
        statusListener = JourneyUiCallback(10, this)
    }

    /** The status strip is polling (activity mode). */
    val active: Boolean get() = isSyncSource

    /** The poll: the live ADB link is tested (the listener hears a change) and the icons drawn. */
    fun refresh() {
        AdbStateNotifier.checkLink()
        refreshStatusIcons()
    }

    /** Fresh icons on an outside event; [reason] only names the event. */
    fun refresh(reason: String) = refreshStatusIcons()

    /** The strip stops its updates on an outside event such as "adb-authorized". */
    fun dismiss(reason: String) = stopStatusUpdates()

    /**
     * hide, stop and dismiss all reduce to stopStatusUpdates, so any of them can be followed by
     * startStatusUpdates to resume.
     */
    fun hide() = stopStatusUpdates()

    fun stop() = stopStatusUpdates()

    fun getA11yStatusView(): ImageView {
        return (host as MainActivity).binding().ivDesktopNavA11yStatus
    }

    fun getAdbStatusView(): ImageView {
        return (host as MainActivity).binding().ivDesktopNavAdbStatus
    }

    /**
     * The a11y icon loses clickability, focus, its click listener and its background, and the ADB
     * icon gets a ButtonClickListener2(8, this) listener. The guard makes repeat calls do nothing.
     */
    fun disableInteraction() {
        if (!interactionDisabled) {
            interactionDisabled = true
            getA11yStatusView().setClickable(false)
            getA11yStatusView().isFocusable = false
            getA11yStatusView().setOnClickListener(null as android.view.View.OnClickListener?)
            getA11yStatusView().setBackground(null as android.graphics.drawable.Drawable?)
            getAdbStatusView().setOnClickListener(ButtonClickListener2(8, this))
        }
    }

    fun refreshStatusIcons() {
        val activity: MainActivity = host as MainActivity
        // Returns without change while the binding is not ready, and also when the STATUS_STRIP
        // card is hidden; in both cases the icons stay as last drawn.
        if (!activity.isBindingReady()) {
            return
        }
        val isVisible = DesktopCardVisibility.isVisible(host as MainActivity, DesktopCardType.STATUS_STRIP)
        if (isVisible) {
            val a11yView: ImageView = getA11yStatusView()
            val connectedService = LauncherNavBarAccessibilityService.instance
            // The service instance existing gives ON; otherwise an enable in flight at
            // NavBarBootCoordinator gives CONNECTING; otherwise the state is OFF.
            val a11yState = if (connectedService != null) AccessibilityState.ON
            else if (NavBarBootCoordinator.isEnableInFlight()) AccessibilityState.CONNECTING
            else AccessibilityState.OFF
            a11yView.setImageResource(2131231047)
            // The branches go by enum ordinal. Ordinal 0 gets one tint, ordinals 1 and 2 share
            // another, and each ordinal has its own description string; an ordinal above 2 throws
            // NoWhenBranchMatchedException.
            val a11yTint = when (a11yState.ordinal) {
                0 -> 2131100438
                1, 2 -> 2131100439
                else -> throw NoWhenBranchMatchedException()
            }
            ImageViewCompat.setImageTintList(a11yView, ColorStateList.valueOf(activity.getColor(a11yTint)))
            val a11yDescription = when (a11yState.ordinal) {
                0 -> 2131821334
                1 -> 2131821333
                2 -> 2131821335
                else -> throw NoWhenBranchMatchedException()
            }
            a11yView.setContentDescription(activity.getString(a11yDescription))
            // setPulsing receives true only for CONNECTING.
            ActivityLauncher.setPulsing(a11yView, a11yState == AccessibilityState.CONNECTING)

            val adbView: ImageView = getAdbStatusView()
            // The ADB state comes from ActivityLauncher.getAdbState and goes through the same
            // ordinal mapping, with its own drawable and description strings.
            val adbState = ActivityLauncher.getAdbState(activity)
            adbView.setImageResource(2131231048)
            val adbTint = when (adbState.ordinal) {
                0 -> 2131100438
                1, 2 -> 2131100439
                else -> throw NoWhenBranchMatchedException()
            }
            ImageViewCompat.setImageTintList(adbView, ColorStateList.valueOf(activity.getColor(adbTint)))
            val adbDescription = when (adbState.ordinal) {
                0 -> 2131821338
                1 -> 2131821337
                2 -> 2131821339
                else -> throw NoWhenBranchMatchedException()
            }
            adbView.setContentDescription(activity.getString(adbDescription))
            ActivityLauncher.setPulsing(adbView, adbState == AdbState.CONNECTING)
        }
    }

    fun startStatusUpdates() {
        val activity: MainActivity = this.host as MainActivity
        if (!activity.isBindingReady()) {
            return
        }
        // disableInteraction runs before the visibility check, so it applies even when the strip
        // is hidden.
        disableInteraction()
        if (DesktopCardVisibility.isVisible(activity, DesktopCardType.STATUS_STRIP)) {
            // When updates are already running, this returns without touching the handler, so a
            // repeated start neither duplicates the listener nor pushes back the queued refresh.
            if (this.isSyncSource) return
            isSyncSource = true
            AdbStateNotifier.listeners.addIfAbsent(this.statusListener as JourneyUiCallback)
            val mainHandler: Handler = this.handler as Handler
            val task: DelayedTaskRunnable = this.refreshTask as DelayedTaskRunnable
            // Any queued refreshTask is removed before the new post, leaving one queued copy from
            // this path.
            mainHandler.removeCallbacks(task)
            refreshStatusIcons()
            mainHandler.postDelayed(task, 5000L)
        } else {
            // A hidden strip turns a start request into a full stop.
            stopStatusUpdates()
        }
    }

    fun stopStatusUpdates() {
        // Each step does nothing when updates were never started, because remove and
        // removeCallbacks simply find nothing.
        this.isSyncSource = false
        AdbStateNotifier.listeners.remove(this.statusListener as JourneyUiCallback)
        (this.handler as Handler).removeCallbacks(this.refreshTask as DelayedTaskRunnable)
        // The views are reset only when the binding exists; the flag, listener and callback are
        // cleared regardless.
        if ((this.host as MainActivity).isBindingReady()) {
            ActivityLauncher.clearPulse(getA11yStatusView())
            ActivityLauncher.clearPulse(getAdbStatusView())
            getA11yStatusView().setAlpha(1f)
            getAdbStatusView().setAlpha(1f)
        }
    }
}

typealias NavBarStatusController = DesktopWidgetHost
