package app.boot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/**
 * One enable pass of the nav-bar accessibility service, run in order on the coordinator's worker:
 * the secure settings are written ([AccessibilityEnabler]), then up to 1 + [extraHandshakes]
 * handshakes of 2.5 s wait for the service to bind. A bound service claims the boot and the nav
 * overlays are synced; otherwise a soft restart (after [forceStop]) or the debug-channel retry
 * follows. The in-flight and busy flags are cleared in every outcome.
 */
class AccessibilityEnableTask(
    val action: String,
    val context: Context,
    val source: String,
    val wantNav: Boolean,
    val extraHandshakes: Int,
    val forceStop: Boolean,
) : Runnable {

    override fun run() {
        val appContext = context.applicationContext
        AccessibilityEnabler.adbReady.set(true)
        try {
            var bound = false
            for (handshake in 0..extraHandshakes) {
                val forceRefresh = handshake > 0 || forceStop
                val written = AccessibilityRefreshTask(appContext, forceRefresh, 0).invoke() == true
                bound = waitForService(2500L)
                Log.i(
                    "NavBarBootCoordinator",
                    "$source: a11y enable action=$action try=${handshake + 1} written=$written bound=$bound",
                )
                if (bound) break
            }
            val main = Handler(Looper.getMainLooper())
            if (bound) {
                NavBarBootCoordinator.a11yClaimedThisBoot.set(true)
                main.post {
                    NavBarBootCoordinator.syncNavOverlays(appContext)
                    NavBarBootCoordinator.syncNavBarState(appContext)
                    BootCoordinator.onAccessibilityReady(appContext, "enabled:$action")
                }
            } else if (forceStop) {
                main.post { NavBarBootCoordinator.scheduleSoftRestart(appContext, action) }
            } else if (wantNav) {
                main.post { NavBarBootCoordinator.scheduleDebugChannelRetry(appContext, action) }
            }
        } finally {
            AccessibilityEnabler.adbReady.set(false)
            NavBarBootCoordinator.a11yEnableInFlight.set(false)
        }
    }

    private fun waitForService(timeoutMs: Long): Boolean {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (SystemClock.elapsedRealtime() < deadline) {
            if (LauncherNavBarAccessibilityService.instance != null) return true
            runCatching { Thread.sleep(100L) }
        }
        return LauncherNavBarAccessibilityService.instance != null
    }
}
