package app.panels

import android.os.Handler
import app.launcher.nav.NavAppPicker
import app.launcher.nav.NavigationHelper
import app.launcher.ui.AppDialog
import overlay.OverlayShell

/** The navigation-app panel shown as an overlay, and the handler its work runs on. */
object PanelOverlay {
    val state: OverlayShell get() = NavigationHelper.popupHelper
    val handler: Handler get() = NavigationHelper.mainHandler
}

/** The navigation-app picker dialog while it shows, and the handler its work runs on. */
object PanelDialogs {
    val dialog: AppDialog? get() = NavAppPicker.pickerDialog
    val handler: Handler get() = NavAppPicker.mainHandler
}

/** Actions on the navigation-app panel that the launcher runs when it comes back. */
object PanelActions {
    val bringOverlayToFront: () -> Any? = {
        PanelOverlay.state.bringToFront()
        Unit
    }

    /** Raises the shown picker card again and lays its window out anew. */
    val bringDialogToFront: () -> Any? = {
        val dialog = PanelDialogs.dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.rootView?.bringToFront()
            dialog.popupWindow.update()
        }
        Unit
    }
}

/** When the desktop may be laid out again after a panel moved it. */
object PanelTiming {
    /** Uptime before which a resume skips the layout refresh. */
    @Volatile @JvmField var nextLayoutAt = 0L

    /** A resume within [delayMs] from now keeps the current layout. */
    fun deferLayout(delayMs: Long) {
        nextLayoutAt = android.os.SystemClock.uptimeMillis() + delayMs
    }
}
