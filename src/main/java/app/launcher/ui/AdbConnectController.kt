/*
 * Drives the desktop ADB-connect banner and, for instances built with kind 1, a throttled refresh
 * of the system bars. In banner mode two AdbBannerTask runnables go on the activity's uiHandler:
 * the kind-0 task runs 120 s after lastTime to show the manual hint, and the kind-1 task runs 15 s
 * after startPolling or resumePolling to hide the banner. promptShown, polling and lastTime are
 * shared by those tasks and the show and hide methods. reset always clears them, and hideBanner
 * clears them unless the overlay blocks. Banner methods cast the two fields to AdbBannerTask and
 * scheduleRefresh casts them to Handler and LauncherTaskRunner, so each group fits only its own
 * kind.
 */
package app.launcher.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.boot.SystemBarPolicy
import app.dispatch.MathUtils
import app.launcher.nav.AuthPromptLauncher
import app.launcher.tasks.LauncherTaskRunner
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.google.android.material.card.MaterialCardView

class AdbConnectController(
    val activity: MainActivity,
    kind: Int
) {
    /**
     * Kind 1: a main-looper Handler. Other kinds: the kind-0 timeout task, posted on the
     * activity's uiHandler rather than through this field.
     */
    val handler: Any
    /**
     * Kind 1: the LauncherTaskRunner that scheduleRefresh posts. Other kinds: the kind-1 task that
     * hides the banner.
     */
    val pollTask: Any

    init {
        when (kind) {
            1 -> {
                handler = Handler(Looper.getMainLooper())
                pollTask = LauncherTaskRunner(15, this)
            }
            else -> {
                handler = AdbBannerTask(owner = this, kind = 0)
                pollTask = AdbBannerTask(owner = this, kind = 1)
            }
        }
    }

     /**
      * Once set, showConnecting uses the manual hint and scheduleTimeout stops re-arming.
      */
     var promptShown = false
     var polling = false
     /**
      * Zero means no start time, and scheduleTimeout then posts nothing.
      */
     var lastTime = 0L

     /**
      * The old timeout is always removed first, so an early return leaves no timer. If lastTime
      * was 30 s ago the delay is 90 s; at 150 s ago it clamps to 0 and the task runs at once.
      */
     fun scheduleTimeout() {
         activity.uiHandler.removeCallbacks(handler as AdbBannerTask)
         if (!isStarted()) return
         if (promptShown || polling || lastTime == 0L) return

         val elapsed = SystemClock.elapsedRealtime() - lastTime
         val remaining = MathUtils.atLeast(120_000L - elapsed, 0L)

         activity.uiHandler.postDelayed(handler as AdbBannerTask, remaining)
     }

     fun showConnecting() {
         // The card is made non-clickable while connecting, and the hint follows promptShown.
         if (!isStarted() || OverlayStateHelper.isBlocked) {
             return
         }
         activity.desktopBinding().desktopAdbConnectBanner.let { r ->
             (r.desktopAdbConnectCard as MaterialCardView).apply { isClickable = false; isFocusable = false }
             (r.desktopAdbConnectCard as MaterialCardView).visibility = View.VISIBLE
             (r.desktopAdbConnectProgress as ProgressBar).visibility = View.VISIBLE
             (r.desktopAdbConnectTitle as TextView).setText(R.string.desktop_adb_connecting_title)
             if (promptShown) {
                 (r.desktopAdbConnectHint as TextView).setText(R.string.desktop_adb_manual_hint)
             } else {
                 (r.desktopAdbConnectHint as TextView).setText(R.string.desktop_adb_connecting_hint)
             }
         }
     }

     /**
      * Restarts the 15 s hide countdown from now, only while a poll is active.
      */
     fun resumePolling() {
         if (!isStarted() || !polling) return
         if (OverlayStateHelper.isBlocked) return
         showPrompt()
         activity.uiHandler.removeCallbacks(pollTask as AdbBannerTask)
         activity.uiHandler.postDelayed(pollTask as AdbBannerTask, 15_000L)
     }

     /** Kind 1: a bar refresh is posted and has not run yet (the poll flag of the other kinds). */
     var scheduled: Boolean
         get() = polling
         set(value) { polling = value }

     /** Kind 1: uptime of the last bar refresh, the start of the 200 ms window. */
     var lastRefreshAt: Long
         get() = lastTime
         set(value) { lastTime = value }

     /** Kind 1: the system-UI visibility listener is installed on the decor view. */
     var listening = false

     /** Kind 1: the system bars take the current visibility policy now ([force]) or after the 200 ms window. */
     fun applyVisibility(force: Boolean) = scheduleRefresh(force)

     /**
      * Allows one refresh per 200 ms window counted from lastTime. Inside the window, a non-forced
      * call posts once for the rest of it, at least 16 ms: 50 ms after the last refresh it waits
      * 150 ms, and 190 ms after it waits 16 ms. Outside the window, a non-forced call waits 16 ms
      * unless a post is pending. A forced call drops any pending post and posts at once.
      */
     fun scheduleRefresh(force: Boolean) {
         val now = SystemClock.uptimeMillis()
         (handler as Handler).let { handler ->
             val task = pollTask as LauncherTaskRunner
             if (!force && (now - lastTime < 200L)) {
                 if (!polling) {
                     polling = true
                     handler.removeCallbacks(task)
                     handler.postDelayed(task, MathUtils.atLeast(200L - (now - lastTime), 16L))
                 }
                 return
             }
             if (polling && !force) return
             polling = true
             handler.removeCallbacks(task)
             if (force) {
                 handler.post(task)
             } else {
                 handler.postDelayed(task, 16L)
             }
         }
     }

     /**
      * Checks no lifecycle or overlay state; resumePolling and startPolling check before calling
      * it.
      */
     fun showPrompt() {
         activity.desktopBinding().desktopAdbConnectBanner.let { r ->
             (r.desktopAdbConnectCard as MaterialCardView).visibility = View.VISIBLE
             (r.desktopAdbConnectProgress as ProgressBar).visibility = View.GONE
             (r.desktopAdbConnectTitle as TextView).setText(R.string.desktop_adb_permission_title)
             (r.desktopAdbConnectHint as TextView).setText(R.string.desktop_adb_permission_hint)
         }
     }

     /**
      * The hide task is armed before the started and overlay check, so the poll still ends after
      * 15 s when no prompt is shown.
      */
     fun startPolling() {
         if (!activity.isReady()) return
         cancelPending()
         polling = true
         lastTime = 0L
         promptShown = false
         activity.uiHandler.postDelayed(pollTask as AdbBannerTask, 15_000L)
         if (!isStarted() || OverlayStateHelper.isBlocked) return
         showPrompt()
     }

     /**
      * Pending tasks are always removed, but while the overlay blocks, the flags and views are
      * left as they are.
      */
     fun hideBanner() {
         if (!activity.isReady()) return
         activity.uiHandler.removeCallbacks(handler as AdbBannerTask)
         activity.uiHandler.removeCallbacks(pollTask as AdbBannerTask)
         if (OverlayStateHelper.isBlocked) return
         polling = false
         lastTime = 0L
         promptShown = false
         if (!isStarted()) return
         activity.desktopBinding().desktopAdbConnectBanner.let { r ->
             (r.desktopAdbConnectCard as MaterialCardView).visibility = View.GONE
             (r.desktopAdbConnectProgress as ProgressBar).visibility = View.GONE
         }
     }

     fun isStarted(): Boolean = activity.isReady() && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

     /**
      * Non-positive levels do nothing. With the bar policy on, the bars are refreshed only while
      * the window has focus, and no prompt is launched.
      */
     fun tryShowAuthPrompt(level: Int) {
         if (level <= 0) return
         val a = activity
         if (SystemBarPolicy.isPolicyEnabled(a)) {
             if (!a.hasWindowFocus()) return
             scheduleRefresh(false)
             return
         }
         AuthPromptLauncher.launch(a)
     }

     /**
      * Clears the flags even while the overlay blocks, unlike hideBanner, then also stops the boot
      * overlay controller.
      */
     fun reset() {
         activity.uiHandler.removeCallbacks(handler as AdbBannerTask)
         activity.uiHandler.removeCallbacks(pollTask as AdbBannerTask)
         polling = false
         lastTime = 0L
         promptShown = false
         hideBanner()
         activity.navBarBootOverlayController.stop()
     }

     fun cancelPending() {
         activity.uiHandler.removeCallbacks(handler as AdbBannerTask)
         activity.uiHandler.removeCallbacks(pollTask as AdbBannerTask)
     }

     /**
      * An active poll or a recorded start time counts as authorized before the local check is
      * asked.
      */
     fun isAuthorized(): Boolean = polling || lastTime > 0L || activity.localAdbAuthorization.isAuthorized()
}

/**
 * Same class under the nav-bar name; kind 1 instances serve the bar refresh.
 */
typealias NavBarBootController = AdbConnectController
