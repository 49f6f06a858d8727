package app.boot

import com.fenvevia.qiangu.launcher.MainActivity

/** Lays the desktop out again after state it shows (licence, features) was reset. */
object MainActivityUpdater {
    fun update(activity: MainActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread { activity.refreshLayout(true) }
    }
}
