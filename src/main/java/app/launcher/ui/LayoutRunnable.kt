package app.launcher.ui

import android.view.View
import android.widget.ScrollView
import app.launcher.control.TouchFrameLayout
import app.savedstate.HostActivity
import kotlin.jvm.internal.Ref

/**
 * The relayout [PopupController.scheduleDismiss] posts after the keyboard moved: while the dialog
 * still shows over the same viewport, its content is fitted again; with [clearState] set the
 * keyboard lift is also taken back first.
 */
class LayoutRunnable(
    private val scheduled: Ref.BooleanRef,
    private val clearState: Ref.BooleanRef,
    private val dialogRef: Ref.ObjectRef<AppDialog?>,
    private val imeBaseline: Ref.IntRef,
    private val viewportHeight: Int,
    private val activity: HostActivity,
    private val rootLayout: TouchFrameLayout,
    private val dialogView: View,
    private val messageScrollView: ScrollView?,
    private val dialogWidth: Int,
    private val contentMaxHeightDp: Int,
) : Runnable {
    override fun run() {
        scheduled.element = false
        val dialog = dialogRef.element ?: return
        if (!dialog.isShowing() || imeBaseline.element != viewportHeight) return
        if (clearState.element) {
            PopupController.settleContent(dialogView, viewportHeight.toFloat(), messageScrollView, activity, dialogWidth, contentMaxHeightDp)
        } else {
            messageScrollView?.let {
                runCatching { PopupController.fitContentHeight(activity, dialogView, it, dialogWidth, contentMaxHeightDp) }
            }
        }
    }
}
