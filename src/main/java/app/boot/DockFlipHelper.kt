package app.boot

import app.pip.PipCoordinator

/** After the desktop was laid out again, a showing PiP dock is moved into its content view. */
object DockFlipHelper {
    fun handleMainInject() {
        val activity = mainActivityRef?.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        val pip = PipCoordinator.window
        if (pip.isShowing()) pip.reattach(activity)
    }
}
