package lyrics

import app.launcher.nav.NavBarProbe
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import launcher.dispatch.DispatchTask

/**
 * A delayed step of the nav-bar probe, selected by [kind]:
 *   - 18: after the system bars were applied again, the last foreground window is probed anew.
 */
class DelayedRunnable(val kind: Int) : Runnable {
    override fun run() {
        if (NavBarProbe.pendingTask === this) NavBarProbe.pendingTask = null
        val service = LauncherNavBarAccessibilityService.instance ?: return
        val packageName = NavBarProbe.lastPackage ?: return
        DispatchTask(packageName, service, NavBarProbe.lastClassName, 5).run()
    }
}
