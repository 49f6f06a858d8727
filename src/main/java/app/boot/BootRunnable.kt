package app.boot

import com.fenvevia.qiangu.launcher.AppListActivity

/** Posted UI work picked by [kind]: 2 shows the app list again after a package change. */
class BootRunnable(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> (target as AppListActivity).refreshApps()
        }
    }
}
