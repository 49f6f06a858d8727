/*
 * Forwards each window-insets dispatch to PromptDialogUtil.scheduleDismiss with non-immediate
 * dismissal. The call passes the dialog handle, session counter, enter-animation state and scroll
 * offsets captured at construction. The Ref-wrapped fields are shared with the code that built the
 * listener, so each call reads their current contents. The plain Int and Boolean fields stay as
 * they were at construction.
 */
package app.launcher.ui

import android.animation.AnimatorSet
import android.view.View
import android.widget.ScrollView
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.launcher.control.TouchFrameLayout
import app.savedstate.HostActivity

class LiftInsetsListener(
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
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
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
            dismissImmediately = false,
        )
        // The insets come back unchanged, so this listener doesn't alter what the view goes on to
        // apply.
        return insets
    }
}
