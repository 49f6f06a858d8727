package app.boot

import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/**
 * Nav-bar refresh run on the service's thread. Kind 5 brings the bar's state views up to date:
 * item visibility, the status text and the spectrum.
 */
class NavUpdateTask(val service: LauncherNavBarAccessibilityService, val kind: Int) : Runnable {
    override fun run() {
        val bar = service.navBar ?: return
        when (kind) {
            5 -> {
                bar.updateItemVisibility()
                bar.updateStatusText()
                bar.updateSpectrumState()
            }
            else -> bar.refreshLayout()
        }
    }
}
