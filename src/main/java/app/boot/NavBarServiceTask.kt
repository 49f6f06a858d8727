/*
 * Callable bound to the nav bar accessibility service, whose kind picks the action: 0 returns the
 * init count, 1 completes one initialization pass, and any other kind refreshes the nav bar.
 */
package app.boot

import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

class NavBarServiceTask(val service: LauncherNavBarAccessibilityService, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                return service.initCount
            }
            1 -> {
                // The pending flag is cleared and the count raised before the overlays are reset;
                // the nav bar engine is stopped in both branches below, and the app policy is
                // applied only when isOemNavBarDisabled returns false.
                service.initPending = false
                service.initCount += 1
                service.resetOverlays()
                val a = service.applicationContext
                val s = LauncherNavBarAccessibilityService.instance
                LauncherHelper.requestNavInit()
                if (!LauncherSystemBars.isOemNavBarDisabled(a)) {
                    LauncherSystemBars.stopNavBarEngine(a)
                    val c = SystemBarPolicy.executor
                    SystemBarPolicy.applyPolicyForApp(a)
                } else {
                    val b = LauncherSystemBars.isOemNavBarDisabled(a)
                    LauncherSystemBars.stopNavBarEngine(a)
                }
                return Unit
            }
            else -> {
                val s = LauncherNavBarAccessibilityService.instance
                service.refreshNavBar()
                return Unit
            }
        }
    }
}
