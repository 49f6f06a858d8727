package app.launcher.ui

import android.animation.AnimatorSet
import android.view.View
import android.widget.ScrollView
import app.callback.ValueProvider
import app.launcher.control.TouchFrameLayout
import app.savedstate.HostActivity
import kotlin.jvm.internal.Ref

/**
 * Kept as [PopupController.cachedHelper] while a dialog with a text field is up: when the nav-bar
 * service sees the keyboard move, it runs the same relayout as the layout and insets listeners,
 * with the keyboard lift taken back.
 */
class PendingLiftAction(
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
) : ValueProvider {
    override fun invoke(): Any {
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
            dismissImmediately = true,
        )
        return Unit
    }
}
