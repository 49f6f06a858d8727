package app.launcher.ui

import app.boot.LauncherHelper

/**
 * Tracks whether the settings overlay or an overlay panel covers the desktop. While either is up
 * the desktop banners stay hidden; when the overlay goes, a pending cold-start reveal runs.
 */
object OverlayStateHelper {
    /** The settings overlay window is showing. */
    @Volatile @JvmField var overlayActive = false

    /** An overlay panel (app list, pickers) is open above the desktop. */
    @Volatile @JvmField var panelOpen = false

    @JvmStatic
    val isBlocked: Boolean
        get() = overlayActive || panelOpen

    @JvmStatic
    fun onOverlayShown() {
        overlayActive = true
    }

    @JvmStatic
    fun onOverlayHidden() {
        overlayActive = false
        val activity = LauncherHelper.mainActivityRef?.get() ?: return
        if (activity.coldStartPending && activity.isAlive()) {
            activity.mainHandler.post(MainActivityRunnable(activity, 8))
        }
    }

    @JvmStatic
    fun onPanelOpened() {
        panelOpen = true
    }

    @JvmStatic
    fun onPanelClosed() {
        panelOpen = false
    }
}
