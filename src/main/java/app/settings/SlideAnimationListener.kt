/*
 * On each animator frame, moves the indicator rectangle of a SegmentSlideLayout between startRect
 * and endRect, then redraws the layout.
 */
package app.settings

import android.animation.ValueAnimator
import android.graphics.RectF
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.settings.SegmentSlideLayout
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class SlideAnimationListener(
    private val layout: SegmentSlideLayout,
    private val reverse: Boolean,
    private val startRect: RectF,
    private val endRect: RectF
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val value = animator.animatedValue as Float
        // At value 0.5, slide is sin(π/4) ≈ 0.707 and reveal is 1 − cos(π/4) ≈ 0.293, so one
        // horizontal edge leads and the other trails, and reverse swaps which edge leads. Both
        // curves are 0 at value 0 and 1 at value 1, and top and bottom use value directly.
        val slide = sin(value * PI / 2.0).toFloat()
        val reveal = (1.0 - cos(value * PI / 2.0)).toFloat()
        val leftProgress = if (reverse) reveal else slide
        val rightProgress = if (reverse) slide else reveal
        layout.indicatorRect.set(
            LauncherUtils.mapRange(endRect.left, startRect.left, leftProgress, startRect.left),
            LauncherUtils.mapRange(endRect.top, startRect.top, value, startRect.top),
            LauncherUtils.mapRange(endRect.right, startRect.right, rightProgress, startRect.right),
            LauncherUtils.mapRange(endRect.bottom, startRect.bottom, value, startRect.bottom)
        )
        layout.invalidate()
    }

}
