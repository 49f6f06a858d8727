package app.statusbar

import app.boot.AppListOverlay
import app.launcher.ServiceController

/**
 * Work posted after the installed apps changed. Kind 20 (from the package-change receiver, once
 * the app caches were dropped): the app lists on screen load again.
 */
class RetryRunnable(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            20 -> {
                if (ServiceController.state.isVisible()) ServiceController.reloadApps(true)
                AppListOverlay.overlayState.appContext?.let { AppListOverlay.refreshIfVisible(it) }
            }
        }
    }
}
