package app.localmusic

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.appcompat.widget.ActionBarOverlayLayout
import app.animation.AnimationPhaseListener
import app.checkbox.TintAnimationCallback
import app.drawable.AnimatedIconDrawable
import app.drawer.DrawerController
import app.graphics.TintUtils
import app.motion.LoopingAnimation
import app.overlay.OverlayController
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior

/**
 * The kind picks the behaviour, and target must be the type that kind casts to, or the first
 * callback throws ClassCastException. A kind with no branch for a callback falls back to the
 * adapter's no-op.
 */
class AnimatorDispatcher(
    private val kind: Int,
    private val target: Any?,
) : AnimatorListenerAdapter() {

    /** Forwards start, end and cancel to [owner]. */
    constructor(owner: AnimationPhaseListener?, @Suppress("UNUSED_PARAMETER") view: View?) : this(2, owner)

    override fun onAnimationCancel(animation: Animator) {
        when (kind) {
            0 -> {
                val activity = target as LocalMusicActivity
                // Clears the field only if it still holds this animator, so a newer animator
                // started after this one is not dropped.
                if (activity.activeAnimator === animation) activity.activeAnimator = null
                return
            }
            2 -> {
                val owner = target as AnimationPhaseListener
                owner.onCancel()
                return
            }
            3 -> {
                val overlay = target as OverlayController
                overlay.removeOverlay()
                return
            }
            4 -> {
                val overlay = target as ActionBarOverlayLayout
                // Cancel and end both reset the action bar state, so it is cleared however the
                // animation stops.
                overlay.mCurrentActionBarTopAnimator = null
                overlay.mAnimatingForFling = false
                return
            }
            else -> super.onAnimationCancel(animation)
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> {
                val activity = target as LocalMusicActivity
                if (activity.activeAnimator === animation) activity.activeAnimator = null
                return
            }
            1 -> {
                val app = target as LoopingAnimation
                // Prepares the next pass before restarting, so each end starts the loop again.
                app.prepareNextLoop()
                app.animator.start()
                return
            }
            2 -> {
                val owner = target as AnimationPhaseListener
                owner.onEnd()
                return
            }
            3 -> {
                val overlay = target as OverlayController
                overlay.removeOverlay()
                return
            }
            4 -> {
                val overlay = target as ActionBarOverlayLayout
                overlay.mCurrentActionBarTopAnimator = null
                overlay.mAnimatingForFling = false
                return
            }
            5 -> {
                val behavior = target as HideBottomViewOnScrollBehavior
                behavior.currentAnimator = null
                return
            }
            6 -> {
                val drawer = target as DrawerController
                drawer.onAnimationFinished()
                // Run once: the listener removes itself.
                animation.removeListener(this)
                return
            }
            else -> {
                // Every kind other than 0–6 lands here on end, including kind 7, which tints on
                // start.
                val shape = target as AnimatedIconDrawable
                // Iterates over a copy so callbacks may change the drawable's list while this
                // runs.
                val onTransit = ArrayList(shape.callbacks)
                var i = 0
                while (i < onTransit.size) {
                    // Assumes every registered callback is a TintAnimationCallback.
                    val cb = onTransit[i] as TintAnimationCallback
                    // Restore the full tint list once the animation is done.
                    val resolved = cb.owner.iconTintList
                    if (resolved != null) TintUtils.setTintList(shape, resolved)
                    i += 1
                }
                return
            }
        }
    }

    override fun onAnimationStart(animation: Animator) {
        when (kind) {
            2 -> {
                val owner = target as AnimationPhaseListener
                owner.onStart()
                return
            }
            7 -> {
                // While animating, tint with the single color for the owner's current state.
                val shape = target as AnimatedIconDrawable
                val onTransit = ArrayList(shape.callbacks)
                var i = 0
                while (i < onTransit.size) {
                    val cb = onTransit[i] as TintAnimationCallback
                    val owner = cb.owner
                    (owner.iconTintList)?.let { spec ->
                        val resolved = spec.getColorForState(owner.checkedState, spec.defaultColor)
                        TintUtils.setTint(shape, resolved)
                    }
                    i += 1
                }
                return
            }
            else -> super.onAnimationStart(animation)
        }
    }
}
