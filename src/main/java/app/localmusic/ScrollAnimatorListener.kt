package app.localmusic

import android.animation.ValueAnimator
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

/** Scrolls the list by the change in the animated Int value; cancels the animation once the list can't follow. */
class ScrollAnimatorListener(
    private val list: RecyclerView,
    private val animator: ValueAnimator,
    private val lastValue: Ref.IntRef,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        if (!list.isAttachedToWindow || list.isLayoutSuppressed) {
            animator.cancel()
            return
        }
        val value = animation.animatedValue as Int
        // Scrolls by the change since the last applied value; for example, 120 then 150 scrolls
        // 30.
        val dy = value - lastValue.element
        if (dy != 0) {
            list.scrollBy(0, dy)
            lastValue.element = value
        }
    }
}
