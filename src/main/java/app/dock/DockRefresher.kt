package app.dock

import android.content.Context
import app.boot.LauncherHelper

/** Rebuilds the desktop dock of the live main activity. */
object DockRefresher {
    /** Runs on the activity's UI thread; without a live main activity nothing happens. */
    @JvmStatic
    fun refresh(context: Context) {
        val activity = LauncherHelper.mainActivityRef?.get()
            ?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return
        activity.runOnUiThread { activity.refreshDockState() }
    }
}
