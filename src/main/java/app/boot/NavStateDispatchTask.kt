package app.boot

import android.os.Handler
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/**
 * One pass of a delayed nav-bar state dispatch: [pass] 0 runs right away, pass 1 once more after
 * the window settled. Each pass re-checks the deferred show and the window position.
 */
class NavStateDispatchTask(val handler: Handler, val pass: Int) : Runnable {
    override fun run() {
        val service = LauncherNavBarAccessibilityService.instance ?: return
        val bar = service.navBar ?: return
        NavBarActionTask(11).run()
        if (pass > 0) bar.updateWindowPosition()
    }
}
