package app.launcher.ui

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.OvershootInterpolator

/** Interpolators and the on/off rule shared by the desktop's small view animations. */
object AnimationInterpolators {
    /** Press feedback: fast at first, easing into the pressed scale. */
    @JvmField val pressInterpolator: Interpolator = DecelerateInterpolator()

    private val pulseInterpolator: Interpolator = OvershootInterpolator()

    /** Animations run when the desktop card animation setting is on and the system allows them. */
    @JvmStatic
    fun shouldAnimate(view: View): Boolean =
        DockCardTransition.isAnimEnabled(view.context) && ValueAnimator.areAnimatorsEnabled()

    @JvmStatic
    fun isPressScaleEnabled(view: View): Boolean = shouldAnimate(view)

    /** A short swell that marks a changed value. */
    @JvmStatic
    fun pulse(view: View) {
        if (!view.isAttachedToWindow || !shouldAnimate(view)) return
        view.animate().cancel()
        view.scaleX = 1.12f
        view.scaleY = 1.12f
        view.animate().scaleX(1f).scaleY(1f).setDuration(220L).setInterpolator(pulseInterpolator).start()
    }

    /** A desktop card gets the press feedback while animations are on, and none otherwise. */
    @JvmStatic
    fun applyCardStyle(card: View) {
        if (isPressScaleEnabled(card)) {
            CardAnimationHelper.attachPressAnimation(card)
        } else {
            card.setOnTouchListener(null)
            card.scaleX = 1f
            card.scaleY = 1f
        }
    }
}
