package app.boot

import android.os.Handler
import overlay.OverlayShell

/** The app list drawn over the home screen ([AppListOverlay]) and the handler its work runs on. */
object HomeOverlay {
    val state: OverlayShell get() = AppListOverlay.overlayState
    val handler: Handler get() = AppListOverlay.mainHandler
}

/** Actions on the home app-list overlay that the launcher runs when it comes back. */
object HomeOverlayActions {
    val bringToFront: () -> Any? = {
        HomeOverlay.state.bringToFront()
        Unit
    }
}
