/*
 * After a popup is shown, this action records the dialog on PopupController, then either starts
 * the show animation without motion or posts ScrollAnimRunnable. Focus then goes to the frame or
 * to an edit text. Unless only focus was requested, it installs a global layout listener, a window
 * insets listener, a cached PendingLiftAction and a set of delayed retries. All of these share one
 * lifted flag, one pending-guess flag and the same starting layout count.
 */
package app.launcher.ui

import android.animation.AnimatorSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import app.callback.ValueProvider
import app.launcher.control.TouchFrameLayout
import app.localmusic.LauncherTask2
import app.savedstate.HostActivity
import kotlin.jvm.internal.Ref

/**
 * 弹窗显示后：登记弹窗、播放（或跳过）进入动画，并处理焦点与键盘抬升监听。
 */
internal class PanelShowAction(
    private val isPrimary: Boolean,
    private val stateRef: Ref.ObjectRef<AppDialog?>,
    private val root: View,
    private val focusTarget: TouchFrameLayout,
    private val scrollView: ScrollView?,
    private val requestFocusOnly: Boolean,
    private val focusedView: View?,
    private val focusChild: Boolean,
    private val layoutCount: Ref.IntRef,
    private val observerRef: Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener?>,
    private val installed: Ref.BooleanRef,
    private val ended: Ref.BooleanRef,
    private val onEnd: HostActivity,
    private val offsetX: Int,
    private val offsetY: Int,
    private val animate: Boolean,
    private val endedRef: Ref.ObjectRef<AnimatorSet?>,
) : ValueProvider {
    override fun invoke(): Any {
        // The primary popup becomes the shown dialog, any other is stored as pending; the cast
        // throws if stateRef still holds null.
        if (isPrimary) {
            PopupController.shownDialog = stateRef.element as AppDialog
        } else {
            PopupController.pendingDialog = stateRef.element as AppDialog
        }
        val noAnim = !DockCardTransition.isAnimEnabled(root.context)
        // With animations disabled the show animation is started with its animate argument false,
        // and MultiTaskRunnable is posted only when a scroll view exists.
        if (noAnim) {
            PopupController.startShowAnimation(root, focusTarget, false, CacheEntry2(ended, 0))
            if (scrollView != null) {
                root.post(MultiTaskRunnable(stateRef, onEnd, root, scrollView, offsetX, offsetY))
            }
        } else {
            root.post(ScrollAnimRunnable(stateRef, ended, scrollView, root, onEnd, offsetX, offsetY, focusTarget, animate, endedRef))
        }
        if (requestFocusOnly) {
            focusTarget.requestFocus()
        } else {
            // A found edit text takes focus only when focusChild is set, and LauncherTask2 is then
            // posted on it; otherwise the frame takes focus.
            val editText = PopupController.findEditText(focusedView)
            if (editText != null && focusChild) {
                editText.requestFocus()
                editText.post(LauncherTask2(stateRef, onEnd, editText, 4))
            } else {
                focusTarget.requestFocus()
            }
            // The layout count is read once here and passed to every lift helper, so they all
            // share the same baseline.
            val startCount = layoutCount.element
            val pendingGuessRef = Ref.BooleanRef()
            val liftedRef = Ref.BooleanRef()
            val liftListener = LiftLayoutListener(stateRef, layoutCount, startCount, animate, endedRef, liftedRef, pendingGuessRef, focusTarget, onEnd, root, scrollView, offsetX, offsetY)
            observerRef.element = liftListener
            focusTarget.viewTreeObserver.addOnGlobalLayoutListener(liftListener)
            val liftInsetsListener = LiftInsetsListener(stateRef, layoutCount, startCount, animate, endedRef, liftedRef, pendingGuessRef, focusTarget, onEnd, root, scrollView, offsetX, offsetY)
            ViewCompat.setOnApplyWindowInsetsListener(focusTarget, liftInsetsListener)
            // installed records that the listener stored in observerRef has been added to the
            // frame's view tree observer.
            installed.element = true
            PopupController.cachedHelper = PendingLiftAction(stateRef, layoutCount, startCount, animate, endedRef, liftedRef, pendingGuessRef, focusTarget, onEnd, root, scrollView, offsetX, offsetY)
            // 按预设延迟多次重试抬升，覆盖键盘弹出较慢的情况
            for (delay in PopupController.retryDelays) {
                // Each retry gets its own runnable but the same shared refs, so state set by one
                // helper is seen by the others.
                val deferredLiftRunnable = DeferredLiftRunnable(stateRef, layoutCount, startCount, animate, endedRef, liftedRef, pendingGuessRef, focusTarget, onEnd, root, scrollView, offsetX, offsetY)
                focusTarget.postDelayed(deferredLiftRunnable, delay)
            }
        }
        return Unit
    }
}
