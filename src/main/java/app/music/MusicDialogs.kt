package app.music

import android.os.Handler
import app.launcher.ui.AppDialog

/** The in-launcher music picker dialog while it shows, and the handler its work runs on. */
object MusicDialogs {
    val dialog: AppDialog? get() = MusicPickerLauncher.currentHost
    val handler: Handler get() = MusicPickerLauncher.mainHandler
}

/** Actions on the music picker dialog that the launcher runs when it comes back. */
object MusicActions {
    /** Raises the shown picker card again and lays its window out anew. */
    val bringToFront: () -> Any? = {
        val dialog = MusicDialogs.dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.rootView?.bringToFront()
            dialog.popupWindow.update()
        }
        Unit
    }
}
