/*
 * Runs one of many deferred MainActivity steps, chosen by an integer mode fixed at construction,
 * so the activity can post each step to a handler as one Runnable type. Most branches first check
 * that the activity is alive, or not finishing or destroyed, because a posted step may run after
 * the activity is gone. Modes 1, 2, 6, 18, 22, 24 and 27 skip that check. Steps read shared
 * singletons such as NavBarController, ReleaseFlags, AppUtils and OverlayStateHelper, as well as
 * the activity's own controllers. Mode 24 chains into mode 25 by posting a new instance, and any
 * mode not listed falls through to the clock slide update.
 */
package app.launcher.ui

import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import app.boot.AnimationEndListener
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.cards.DesktopCardType
import app.cards.DesktopCardVisibility
import app.fileimport.CustomFontManager
import app.overlay2.ReleaseFlags
import app.pip.DockVisibility
import app.pip.MotionInjector
import app.pip.NavBarController
import app.pip.Slot
import com.fenvevia.qiangu.launcher.MainActivity

/** Deferred [MainActivity] task; [mode] selects which step runs. */
class MainActivityRunnable(private val activity: MainActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Settings are applied only once the activity reports ready; otherwise this step
                // does nothing and is not retried here.
                if (activity.isReady()) {
                    LauncherSettings.apply(activity)
                }
            }
            // Modes 1 and 2 do the same thing: they refresh the layout with no liveness check.
            1 -> activity.refreshLayout()
            2 -> activity.refreshLayout()
            3 -> {
                // Modes 3 and 5 are identical: they pause the nav-bar panel's panes when it is
                // showing, and are skipped once the activity is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val panel = NavBarController.panel
                    if (panel.isShowing()) panel.pausePanes()
                }
            }
            4 -> {
                // The right slot is filled only in dual dock mode and only when it has no link yet
                // (null, empty or whitespace), so an existing assignment is kept.
                if (!activity.isFinishing && !activity.isDestroyed && NavBarController.panel.mode == DockVisibility.DUAL) {
                    val slot = Slot.RIGHT
                    val link = MotionInjector.slotLink(activity, slot)
                    if (link.isNullOrBlank()) {
                        NavBarController.fillSlot(activity, slot)
                    }
                }
            }
            5 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val p = NavBarController.panel
                    if (p.isShowing()) p.pausePanes()
                }
            }
            6 -> activity.postCreateSetup()
            7 -> {
                if (activity.isAlive()) {
                    // Recreate is tried once, and a failure is logged rather than rethrown, so a
                    // second crash does not escape the handler.
                    runCatching { activity.recreate() }.exceptionOrNull()?.let {
                        Log.e("BydLauncherCrash", "MainActivity recreate after create-fail also failed", it)
                    }
                }
            }
            8 -> {
                // The desktop is shown only while a cold start is pending, the desktop binding
                // exists and no overlay is active.
                if (activity.coldStartPending && activity.isAlive() && activity.desktopBinding != null) {
                    if (!OverlayStateHelper.overlayActive) {
                        activity.ensureDesktopShown()
                    }
                }
            }
            9 -> {
                if (activity.isAlive()) {
                    activity.appearanceController?.updateBottomDockMargin()
                }
            }
            10 -> {
                if (activity.isAlive()) {
                    activity.refreshWidgets()
                }
            }
            11 -> {
                // The top hub is restored only when it is pinned; if the preference is absent it
                // counts as false.
                if (activity.isAlive() && activity.prefs().getBoolean("top_hub_pinned", false)) {
                    activity.resetTopHub()
                    activity.setTopHubVisible(true)
                }
            }
            12 -> {
                if (activity.isAlive()) {
                    // A missing appearance controller throws here. Modes 9, 18, 19 and 28 skip
                    // that case silently instead.
                    val controller = activity.appearanceController
                        ?: throw UninitializedPropertyAccessException("lateinit property appearanceController has not been initialized")
                    controller.restoreAppearance("cold-theme")
                    // Delayed wallpaper playback is scheduled only when release flags are off and
                    // the activity is at least RESUMED.
                    if (!ReleaseFlags.isEnabled() &&
                        activity.lifecycle.currentState >= Lifecycle.State.RESUMED) {
                        activity.wallpaperController.scheduleDelayedPlay()
                    }
                }
            }
            13 -> {
                // Cards start only when the desktop is not suspended and release flags are off.
                // The tyre card only needs to be enabled. The engine and journey cards also need
                // the activity resumed and the card visible.
                if (activity.isAlive() && !activity.isDesktopSuspended()) {
                    if (!ReleaseFlags.isEnabled()) {
                        if (DesktopCardVisibility.isEnabled(activity, DesktopCardType.TYRE))
                            activity.tyreCardController.start()
                        if (activity.lifecycle.currentState >= Lifecycle.State.RESUMED &&
                            DesktopCardVisibility.isVisible(activity, DesktopCardType.ENGINE))
                            activity.engineCardController.start()
                        if (activity.lifecycle.currentState >= Lifecycle.State.RESUMED &&
                            DesktopCardVisibility.isVisible(activity, DesktopCardType.JOURNEY))
                            activity.journeyDockCardController.activate()
                    }
                }
            }
            14 -> {
                // Warm-up runs only when AppUtils is not warm yet. The inner isWarm check skips a
                // second warm-up if one completed in the meantime, and any exception counts as not
                // warm.
                if (activity.isAlive() && !AppUtils.isWarm()) {
                    val warm = runCatching {
                        if (AppUtils.isWarm()) true else AppUtils.isSupported(activity.applicationContext) && AppUtils.warmUp()
                    }.getOrDefault(false)
                    if (activity.isAlive() && !warm && AppUtils.isSupported(activity) && !AppUtils.isWarm()) {
                        // Nothing further is done when the warm-up did not succeed.
                    }
                }
            }
            15 -> {
                // Music resumes only with release flags off, the activity resumed and the music
                // card enabled.
                if (activity.isAlive() && !ReleaseFlags.isEnabled() &&
                    activity.lifecycle.currentState >= Lifecycle.State.RESUMED) {
                    if (DesktopCardVisibility.isEnabled(activity, DesktopCardType.MUSIC)) {
                        activity.playerController().resume()
                    }
                }
            }
            16 -> {
                if (activity.isAlive()) {
                    val controller = activity.appearanceController
                        ?: throw UninitializedPropertyAccessException("lateinit property appearanceController has not been initialized")
                    controller.restoreAppearanceLight("cold-settle")
                }
            }
            17 -> {
                if (activity.isAlive()) {
                    activity.applyLayout(true)
                }
            }
            18 -> {
                // The dirty flag is cleared without a liveness check, whenever a controller
                // exists.
                activity.appearanceController?.let { it.dirty = false }
            }
            19 -> {
                if (activity.isAlive()) {
                    val c = activity.appearanceController
                    // Both branches update the bottom dock margin; when the nav bar is hidden, a
                    // nav reset is also requested after the margin update.
                    if (c != null && c.activity.isReady()) {
                        if (!LauncherSystemBars.isNavBarHidden(c.activity)) {
                            c.updateBottomDockMargin()
                        } else {
                            c.updateBottomDockMargin()
                            LauncherHelper.requestNavReset()
                        }
                    }
                }
            }
            20 -> {
                if (activity.isAlive()) {
                    // System bars are applied before the nav bar is refreshed.
                    LauncherSystemBars.apply(activity)
                    LauncherHelper.refreshNavBar(activity)
                }
            }
            21 -> {
                if (activity.isAlive()) {
                    activity.barController?.update()
                }
            }
            22 -> {
                // The pending flag is cleared first, so the banner is dismissed at most once per
                // cold start, even if this step is posted again.
                if (activity.coldStartPending) {
                    activity.coldStartPending = false
                    if (activity.desktopBinding != null) {
                        val banner = activity.binding().desktopColdStartBanner
                        val card: View = banner.desktopAdbConnectCard
                        // Any running animation is cancelled first, so an earlier fade cannot
                        // overlap this one.
                        card.animate().cancel()
                        // A card that is not visible is hidden at once, together with its progress
                        // view. A visible card fades to zero alpha over 180 ms, with an
                        // AnimationEndListener in mode 1 attached for the card, activity and
                        // banner.
                        if (card.visibility != View.VISIBLE) {
                            banner.desktopAdbConnectProgress.visibility = View.GONE
                            card.visibility = View.GONE
                        } else {
                            card.animate().alpha(0.0f).setDuration(180L)
                                .setListener(AnimationEndListener(1, card, activity, banner)).start()
                        }
                    }
                }
            }
            23 -> {
                if (activity.isAlive()) {
                    // The layout is reapplied with the activity's current layoutFlag; the dock
                    // state is refreshed only when release flags are on.
                    activity.applyLayout(activity.layoutFlag)
                    if (ReleaseFlags.isEnabled()) activity.refreshDockState()
                }
            }
            24 -> {
                // Preparation failures are swallowed, so mode 25 is always posted afterwards.
                try { AppUtils.prepare(activity) } catch (ignore: Throwable) {}
                activity.handler.post(MainActivityRunnable(activity, 25))
            }
            25 -> {
                if (activity.isAlive()) {
                    // The wallpaper is reloaded with the "adb" tag before the dynamic wallpaper
                    // restarts on the same controller.
                    activity.wallpaperController.reload("adb")
                    DynamicWallpaperController.restart(activity.wallpaperController)
                }
            }
            26 -> {
                if (activity.isAlive() && activity.desktopBinding != null) {
                    // Fonts are applied to the binding root only when the desktop binding exists,
                    // since binding() is read here.
                    CustomFontManager.applyFontOnMainThread(activity.binding().root)
                }
            }
            27 -> {
                // The byte sink, if any, is flushed before settings are released; this step runs
                // whether or not the activity is alive.
                activity.byteSink?.flush()
                LauncherSettings.release(activity)
            }
            28 -> {
                if (activity.isAlive()) {
                    activity.appearanceController?.ensureSystemUiListener(true)
                }
            }
            else -> {
                // Every mode not matched above, including any out-of-range value, ends up here.
                if (activity.isAlive()) activity.clockController.updateSlide(true)
            }
        }
    }
}
