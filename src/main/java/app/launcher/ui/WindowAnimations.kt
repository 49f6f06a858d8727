package app.launcher.ui

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/**
 * The scale animation between a floating window and the desktop card it opens from or closes to.
 */
object WindowAnimations {
    @JvmField
    val INTERPOLATOR: Interpolator = DecelerateInterpolator()

    /** Only a laid-out window and a shown, laid-out card can be animated between. */
    @JvmStatic
    fun isAnimatable(window: View, card: View): Boolean =
        window.width > 0 && window.height > 0 &&
            card.isAttachedToWindow && card.visibility == View.VISIBLE &&
            card.width > 0 && card.height > 0

    /**
     * The scale at which the window covers the card: the smaller of the two side ratios, kept
     * within 0.1..1. For example, a 400x300 card and a 1000x600 window give 0.4.
     */
    @JvmStatic
    fun scaleFor(window: View, card: View): Float {
        if (window.width <= 0 || window.height <= 0) return 1f
        val scale = minOf(card.width.toFloat() / window.width, card.height.toFloat() / window.height)
        return scale.coerceIn(0.1f, 1f)
    }
}
