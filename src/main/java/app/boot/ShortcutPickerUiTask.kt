package app.boot

import android.widget.FrameLayout
import app.launcher.ui.ViewStyler
import com.fenvevia.qiangu.launcher.ShortcutPickerActivity

/**
 * ShortcutPickerUiTask — activity-bound UI callbacks: case 0 inflates the picker content
 * into the given host, any other case runs the given Runnable on the UI thread.
 */
class ShortcutPickerUiTask(
    val activity: ShortcutPickerActivity,
    val kind: Int,
) : (Any?) -> Any {
    /**
     * p1 must be a FrameLayout for kind 0 and a Runnable otherwise; any other type throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?): Any = when (kind) {
        0 -> {
            val container = p1 as FrameLayout
            val activity = activity
            val view = android.view.LayoutInflater.from(activity)
                .inflate(com.fenvevia.qiangu.launcher.R.layout.shortcut_picker_content, container, false)
            ViewStyler.style(activity, view)
            view
        }
        else -> {
            val activity = activity
            activity.runOnUiThread(p1 as Runnable)
            Unit
        }
    }
}
