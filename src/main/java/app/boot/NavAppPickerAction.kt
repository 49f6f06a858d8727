/*
 * Wraps one NavAppPickerActivity operation per actionId in a no-argument function object, so
 * callers can hand a single callable around. Actions with only side effects return Unit, and the
 * rest return a value such as a Boolean or a snapshot.
 */
package app.boot

import app.launcher.nav.NavAppCache
import app.launcher.nav.NavigationAppFinder
import app.launcher.nav.NavAppPickerSnapshot
import app.launcher.ui.DialogHelper
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.NavAppPickerActivity

class NavAppPickerAction(
    val activity: NavAppPickerActivity,
    val actionId: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (actionId) {
            // Ids 0 and 3 both reload the activity.
            0 -> {
                activity.reload()
                return Unit
            }
            1 -> activity.isFinishing
            2 -> {
                activity.pendingResult.complete(null)
                return Unit
            }
            3 -> {
                activity.reload()
                return Unit
            }
            4 -> activity.pickerState
            // True only while the activity is neither finishing nor destroyed.
            5 -> !activity.isFinishing && !activity.isDestroyed
            // Falls back to the shared NavAppCache.cachedSnapshot when getSnapshot returns null.
            6 -> NavAppCache.getSnapshot(activity) ?: NavAppCache.cachedSnapshot
            7 -> {
                val executor = NavAppCache.executor
                val applicationContext = activity.applicationContext
                return NavAppCache.refreshSnapshot(applicationContext)
            }
            8 -> {
                val executor = NavAppCache.executor
                val applicationContext = activity.applicationContext
                val appContext = applicationContext.applicationContext
                // When no snapshot is cached, one is built from a fresh app search and stored with
                // the current time. Icons are then preloaded for at most the first 24 apps.
                var snapshot = NavAppCache.getSnapshot(appContext)
                if (snapshot == null) {
                    val list = NavigationAppFinder.findNavigationApps(appContext)
                    snapshot = NavAppPickerSnapshot(list)
                    NavAppCache.cachedSnapshot = snapshot
                    NavAppCache.snapshotTimeMs = System.currentTimeMillis()
                    for (info in list.take(24)) {
                        DialogHelper.preloadAppIcon(appContext, info)
                    }
                }
                snapshot
            }
            else -> {
                // An unknown id shows a toast and then completes pendingResult with null, the same
                // ending as id 2.
                ToastHelper.show(activity, false, 2131821330)
                activity.pendingResult.complete(null)
                return Unit
            }
        }
    }
}
