/*
 * Runs a one-argument NavAppPickerActivity step. Id 0 inflates and styles a view for the given
 * FrameLayout, and any other id runs the given Runnable on the UI thread.
 */
package app.boot

import android.view.LayoutInflater
import android.widget.FrameLayout
import app.launcher.ui.DialogHelper
import com.fenvevia.qiangu.launcher.NavAppPickerActivity

class NavAppPickerLayoutAction(
    val activity: NavAppPickerActivity,
    val actionId: Int
) : (Any?) -> Any? {
    override fun invoke(parameter: Any?): Any? {
        return when (actionId) {
            0 -> {
                val layout = parameter as FrameLayout
                // attachToRoot is false, so the parent only supplies layout params and the caller
                // must add the returned view.
                val view = LayoutInflater.from(activity).inflate(2131492946, layout, false)
                DialogHelper.styleView(activity, view)
                view
            }
            else -> {
                val action = parameter as Runnable
                activity.runOnUiThread(action)
                return Unit
            }
        }
    }
}
