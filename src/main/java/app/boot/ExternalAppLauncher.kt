package app.boot

import app.settings.PanelController

/** Clears the launcher's own windows out of the way before another app's screen is opened. */
object ExternalAppLauncher {

    fun prepareLaunch() {
        AppListOverlay.hide(false)
        PanelController.hide(false)
    }
}
