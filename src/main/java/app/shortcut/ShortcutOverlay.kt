package app.shortcut

import android.os.Handler
import app.launcher.ServiceController
import overlay.OverlayShell

/** The shortcut picker's list overlay and the handler its work runs on. */
object ShortcutOverlay {
    val state: OverlayShell get() = ServiceController.state
    val handler: Handler get() = ServiceController.mainHandler
}

/** Actions on the shortcut overlay that the launcher runs when it comes back. */
object ShortcutActions {
    val bringToFront: () -> Any? = {
        ShortcutOverlay.state.bringToFront()
        Unit
    }
}
