/*
 * Callback whose kind picks the action: 0 refreshes the app list when given true, 1 inflates and
 * binds a dialog into the given FrameLayout and returns it, and any other kind runs a Runnable on
 * the UI thread.
 */
package app.boot

import android.widget.FrameLayout
import app.launcher.ui.DialogHelper
import com.fenvevia.qiangu.launcher.AppListActivity

class AppListCallback(val activity: AppListActivity, val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        val a = Unit
        when (kind) {
            0 -> {
                // The cast throws if arg is not a Boolean, and false does nothing but return Unit.
                val b = arg as Boolean
                if (b) {
                    val reference = AppListActivity.activityRef
                    activity.refreshApps()
                }
                return a
            }
            1 -> {
                val c = arg as FrameLayout
                val d = DialogHelper.inflateDialog(activity, c, false)
                DialogHelper.bind(d, activity, DockHolder(activity, 7))
                return d
            }
            else -> {
                val e = arg as Runnable
                activity.runOnUiThread(e)
                return a
            }
        }
    }
}
