/*
 * Runs a completion action once when an animator ends or is cancelled, and kind picks one of three
 * completion paths. All three paths receive the same shared flag. Kind 0 guards the action inline.
 * Kind 1 passes the flag and callback to LiftHelper.finish, and any other kind passes them to
 * DockCardTransition.runOnceGuard.
 */
package app.launcher.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import app.callback.ValueProvider
import app.dock.pip.ActionLambda
import app.localmusic.AnimatorCallback

class LiftAnimatorListener(
    private val flag: kotlin.jvm.internal.Ref.BooleanRef,
    private val callback: ValueProvider,
    private val kind: Int,
) : AnimatorListenerAdapter() {

    override fun onAnimationCancel(animation: Animator) {
        when (kind) {
            0 -> {
                // This cast throws ClassCastException if the kind and the callback type given at
                // construction don't match.
                val cb = callback as ActionLambda
                // The flag is set before cb runs. Animator.cancel() fires onAnimationCancel and
                // then onAnimationEnd, so cb runs once rather than twice.
                if (!flag.element) {
                    flag.element = true
                    cb()
                }
            }
            1 -> {
                val cb = callback as AnimatorCallback
                LiftHelper.finish(flag, cb)
            }
            else -> {
                DockCardTransition.runOnceGuard(flag, callback)
            }
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> {
                val cb = callback as ActionLambda
                if (!flag.element) {
                    flag.element = true
                    cb()
                }
            }
            1 -> {
                val cb = callback as AnimatorCallback
                LiftHelper.finish(flag, cb)
            }
            else -> {
                DockCardTransition.runOnceGuard(flag, callback)
            }
        }
    }
}
