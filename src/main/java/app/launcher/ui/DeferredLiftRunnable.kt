package app.launcher.ui

import android.animation.AnimatorSet
import android.view.View
import android.widget.ScrollView
import app.launcher.control.TouchFrameLayout
import app.savedstate.HostActivity
import kotlin.jvm.internal.Ref

/**
 * One of the delayed retries (PopupController.retryDelays) of the keyboard lift of a prompt with a
 * text field: a keyboard that opens slowly is still caught. It runs the same relayout as the
 * layout listener, on the same shared refs.
 */
class DeferredLiftRunnable(
    private val handle: Ref.ObjectRef<AppDialog?>,
    private val liftSession: Ref.IntRef,
    private val enterKind: Int,
    private val hasEnterAnim: Boolean,
    private val enterAnim: Ref.ObjectRef<AnimatorSet?>,
    private val pendingGuess: Ref.BooleanRef,
    private val liftPosted: Ref.BooleanRef,
    private val root: TouchFrameLayout,
    private val activity: HostActivity,
    private val liftView: View,
    private val scrollView: ScrollView?,
    private val scrollX: Int,
    private val scrollY: Int,
) : Runnable {

    override fun run() {
        // A retry after the prompt closed does nothing.
        if (handle.element?.isOpen() != true) return
        PopupController.scheduleDismiss(
            handle,
            liftSession,
            enterKind,
            hasEnterAnim,
            enterAnim,
            pendingGuess,
            liftPosted,
            root,
            activity,
            liftView,
            scrollView,
            scrollX,
            scrollY,
            false,
        )
    }
}
