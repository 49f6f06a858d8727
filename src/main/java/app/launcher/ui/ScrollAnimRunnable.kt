/*
 * Runnable step of opening a popup that continues only while the session in handle is open and the
 * enter has not been cancelled. It fits the content height to the scroll view and then posts a
 * DispatchRunnable carrying the same shared refs.
 */
package app.launcher.ui

import android.animation.AnimatorSet
import android.view.View
import android.widget.ScrollView
import app.launcher.control.TouchFrameLayout
import app.savedstate.HostActivity
import kotlin.jvm.internal.Ref

class ScrollAnimRunnable(private val handle: Ref.ObjectRef<ActiveSession?>, private val enterCancelled: Ref.BooleanRef, private val scrollView: ScrollView?, private val view: View, private val activity: HostActivity, private val scrollPosX: Int, private val scrollPosY: Int, private val root: TouchFrameLayout, private val auto: Boolean, private val enterAnim: Ref.ObjectRef<AnimatorSet?>): Runnable {

    override fun run() {
        val session = handle.element
        // An unset handle throws instead of being treated as closed.
        if (session == null) throw UninitializedPropertyAccessException("handle")
        val active = session.isOpen() && !enterCancelled.element
        if (active) {
            // 先让内容高度适配滚动区域，出错时忽略
            if (scrollView != null) {
                try {
                    // Fitting errors are swallowed so the dispatch below still runs.
                    PopupController.fitContentHeight(
                        activity,
                        view,
                        scrollView,
                        scrollPosX,
                        scrollPosY
                    )
                } catch (e: Throwable) {
                }
            }
            // The DispatchRunnable is posted to view, so it runs after the height fitting above.
            @Suppress("UNCHECKED_CAST")
            view.post(DispatchRunnable(handle as Ref.ObjectRef<AppDialog>, enterCancelled, view, root, auto, enterAnim))
        } else {
            return
        }
    }
}
