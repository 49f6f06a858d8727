/*
 * Does the same job as LiftInsetsListener for global-layout callbacks, calling
 * PromptDialogUtil.scheduleDismiss with identical captured arguments. The Ref fields are read live
 * at each call, while the scroll offsets and enter settings are fixed at construction.
 */
package app.launcher.ui

import android.animation.AnimatorSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView
import app.launcher.control.TouchFrameLayout
import app.savedstate.HostActivity

class LiftLayoutListener(
    private val handle: kotlin.jvm.internal.Ref.ObjectRef<AppDialog?>,
    private val liftSession: kotlin.jvm.internal.Ref.IntRef,
    private val enterKind: Int,
    private val hasEnterAnim: Boolean,
    private val enterAnim: kotlin.jvm.internal.Ref.ObjectRef<AnimatorSet?>,
    private val pendingGuess: kotlin.jvm.internal.Ref.BooleanRef,
    private val liftPosted: kotlin.jvm.internal.Ref.BooleanRef,
    private val root: TouchFrameLayout,
    private val activity: HostActivity,
    private val liftView: View,
    private val scrollView: ScrollView?,
    private val scrollX: Int,
    private val scrollY: Int,
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // This runs on every layout pass while the listener is registered, so scheduleDismiss can
        // be called many times. The trailing false is the dismissImmediately argument that
        // LiftInsetsListener passes by name.
        PromptDialogUtil.scheduleDismiss(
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
