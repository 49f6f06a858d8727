/*
 * Handles a click on one of three DPI labels. It writes the slot's DPI through MotionInjector,
 * then redraws all three labels from the stored value, then calls onDpi, so the callback runs
 * after the views are updated.
 */
package app.pip

import android.view.View
import android.widget.TextView
import app.savedstate.HostActivity

/** DPI 三点击: kind 0/1/其他 分别把 DPI 设为 -1/0/1, 刷新视图后回调 [onDpi]. */
class DpiClickListener(
    val activity: HostActivity,
    val slot: Slot,
    val onDpi: () -> Unit,
    val primaryView: TextView,
    val singleView: TextView,
    val multiView: TextView,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Every branch runs the same three steps; only the stored value differs. Any kind other
        // than 0 or 1, for example 5, stores 1.
        when (kind) {
            0 -> {
                MotionInjector.setDpi(activity, slot, -1)
                MotionInjector.updateDpiViews(activity, slot, primaryView, singleView, multiView)
                onDpi.invoke()
            }

            1 -> {
                MotionInjector.setDpi(activity, slot, 0)
                MotionInjector.updateDpiViews(activity, slot, primaryView, singleView, multiView)
                onDpi.invoke()
            }

            else -> {
                MotionInjector.setDpi(activity, slot, 1)
                MotionInjector.updateDpiViews(activity, slot, primaryView, singleView, multiView)
                onDpi.invoke()
            }
        }
    }
}
