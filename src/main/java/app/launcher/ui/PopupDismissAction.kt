/*
 * Before anything else it sets flagA and flagB and hides the keyboard. A popup that is no longer
 * showing only needs its dismiss listener notified. For a showing popup, flagC marks an exit
 * animation in progress. The instant path cancels both stored animator sets and dismisses
 * directly. The animated path plays a 160 ms set whose end listener calls onHidden, and stores
 * that set in setRef for later cancellation.
 */
package app.launcher.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.PopupWindow
import app.callback.ValueProvider
import app.dock.pip.ActionLambda
import app.launcher.control.TouchFrameLayout
import app.savedstate.HostActivity
import kotlin.jvm.internal.Ref

/**
 * 关闭弹窗：可动画时播放缩小淡出动画，否则取消进行中的动画并直接 dismiss。
 */
internal class PopupDismissAction(
    private val flagA: Ref.BooleanRef,
    private val flagB: Ref.BooleanRef,
    private val focusAction: HostActivity,
    private val anchor: TouchFrameLayout,
    private val view: View?,
    private val popup: PopupWindow,
    private val stateRef: Ref.ObjectRef<AppDialog?>,
    private val shell: View,
    private val flagC: Ref.BooleanRef,
    private val animRef: Ref.ObjectRef<AnimatorSet?>,
    private val setRef: Ref.ObjectRef<AnimatorSet?>,
) : ValueProvider {
    override fun invoke(): Any {
        flagA.element = true
        flagB.element = true
        PopupController.hideKeyboard(focusAction, anchor, view)
        val popup = popup
        if (!popup.isShowing) {
            val dialog = stateRef.element as AppDialog
            // The dismissed flag makes sure the listener is notified once, even if this action
            // runs again.
            if (!dialog.dismissed) {
                dialog.dismissed = true
                val listener = dialog.dismissListener
                if (listener != null) {
                    listener.onDismiss(dialog)
                }
            }
        } else {
            val dialog = stateRef.element as AppDialog
            val isClosing = dialog.isClosing
            val shell = shell
            val noAnim: Boolean
            // A dialog already closing, disabled animations, or a shell under 0.2 alpha all skip
            // the animation; e.g. alpha 0.1 dismisses at once.
            if (!isClosing) {
                noAnim = if (!DockCardTransition.isAnimEnabled(shell.context) || shell.alpha < 0.2f) true else false
            } else {
                noAnim = true
            }
            val flagC = flagC
            val animRef = animRef
            val setRef = setRef
            // flagC already true means an exit animation is running, so a repeat call cuts it
            // short instead of starting another.
            if (flagC.element || noAnim) {
                val anim = animRef.element as AnimatorSet?
                if (anim != null) {
                    anim.cancel()
                }
                val runningSet = setRef.element as AnimatorSet?
                if (runningSet != null) {
                    runningSet.cancel()
                }
                flagC.element = false
                (stateRef.element as AppDialog).setTransitioning(false)
                // An animation style of 0 turns off the window's own transition, so only the
                // code-driven animation, if any, is seen.
                popup.setAnimationStyle(0)
                try {
                    // Any Throwable from dismiss is swallowed, so this path still returns
                    // normally.
                    popup.dismiss()
                } catch (t: Throwable) {
                }
            } else {
                val anim2 = animRef.element as AnimatorSet?
                if (anim2 != null) {
                    anim2.cancel()
                }
                flagC.element = true
                (stateRef.element as AppDialog).setTransitioning(true)
                popup.setAnimationStyle(0)
                val onHidden = ActionLambda(flagC, stateRef, popup)
                // The pivot moves to the center only after the shell has a measured size; a zero
                // width or height keeps the current pivot.
                if (shell.width > 0) {
                    shell.pivotX = shell.width / 2.0f
                }
                if (shell.height > 0) {
                    shell.pivotY = shell.height / 2.0f
                }
                val accel = PopupController.accelerateInterpolator
                // Every animator starts from the view's current value, so a half-faded shell
                // continues from where it is toward 0.94 scale and 0 alpha, with the anchor fading
                // too.
                val scaleXDown = ObjectAnimator.ofFloat(shell, View.SCALE_X, *floatArrayOf(shell.scaleX, 0.94f))
                val durX = 160L
                scaleXDown.duration = durX
                scaleXDown.interpolator = accel
                val scaleYDown = ObjectAnimator.ofFloat(shell, View.SCALE_Y, *floatArrayOf(shell.scaleY, 0.94f))
                val durY = 160L
                scaleYDown.duration = durY
                scaleYDown.interpolator = accel
                val alphaOut = ObjectAnimator.ofFloat(shell, View.ALPHA, *floatArrayOf(shell.alpha, 0.0f))
                val durAlpha = 160L
                alphaOut.duration = durAlpha
                alphaOut.interpolator = accel
                val alphaParent = ObjectAnimator.ofFloat(anchor, View.ALPHA, *floatArrayOf(anchor.alpha, 0.0f))
                val durParent = 160L
                alphaParent.duration = durParent
                alphaParent.interpolator = accel
                val endedFlag = Ref.BooleanRef()
                val set = AnimatorSet()
                set.playTogether(scaleXDown, scaleYDown, alphaOut, alphaParent)
                // When the set ends, LiftAnimatorListener runs onHidden, which holds the popup.
                set.addListener(LiftAnimatorListener(endedFlag, onHidden, 0))
                set.start()
                // The running set is kept so a later call can cancel it through the instant path.
                setRef.element = set
            }
        }
        return Unit
    }
}
