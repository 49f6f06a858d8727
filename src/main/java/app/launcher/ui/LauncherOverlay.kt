package app.launcher.ui

import app.boot.BootCoordinator
import app.boot.LauncherHelper

/**
 * The overlays the launcher keeps over other apps (status-bar cover, nav bar): on the desktop's
 * resume frame they are attached again if they were dropped while the launcher was away.
 */
object LauncherOverlay {
    fun resume() {
        val activity = LauncherHelper.mainActivityRef?.get() ?: return
        BootCoordinator.ensureDesktopOverlays(activity)
    }
}
