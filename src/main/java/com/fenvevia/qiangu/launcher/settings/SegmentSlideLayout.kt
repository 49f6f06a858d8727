/*
 * Keeps one child marked as selected and paints the thumb drawable behind it, drawing it in
 * dispatchDraw before the children so they sit on top. select updates selectedIndex and each
 * child's selected state. It then either snaps indicatorRect to the child's bounds, or starts a
 * ValueAnimator whose update listener gets the start rect, the end rect and the direction.
 * onLayout snaps the rect to the selected child again unless a slide is running, and detaching
 * cancels the animator.
 */
package com.fenvevia.qiangu.launcher.settings

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.LinearLayout
import app.settings.SlideAnimationListener

/**
 * A segmented choice row of the settings hub: [thumbDrawable] is drawn behind the selected child
 * and slides to a newly selected one.
 */
class SegmentSlideLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Where the thumb is drawn; the slide animation moves it. */
    val indicatorRect = RectF()

    var thumbDrawable: Drawable? = null
        set(value) {
            field = value
            invalidate()
        }

    var selectedIndex = -1
        private set

    private var animator: ValueAnimator? = null

    init {
        setWillNotDraw(false)
    }

    /** Selects child [index]; the thumb slides there when [animate] is set and it was shown. */
    fun select(index: Int, animate: Boolean = true) {
        // An index with no child makes getChildAt return null, so nothing changes, selectedIndex
        // included.
        val child = getChildAt(index) ?: return
        val endRect = RectF(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat())
        val previous = selectedIndex
        selectedIndex = index
        for (i in 0 until childCount) getChildAt(i).isSelected = i == index
        animator?.cancel()
        // Snaps instead of sliding when animation is off, when nothing was selected before
        // (previous is -1), when the thumb has no area yet, or before the first layout, because
        // there is no position to start a slide from.
        if (!animate || previous < 0 || indicatorRect.isEmpty || !isLaidOut) {
            indicatorRect.set(endRect)
            invalidate()
            return
        }
        // Copied because indicatorRect is the rect the slide moves.
        val startRect = RectF(indicatorRect)
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = SLIDE_DURATION_MS
            addUpdateListener(SlideAnimationListener(this@SegmentSlideLayout, index < previous, startRect, endRect))
            start()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val child = getChildAt(selectedIndex) ?: return
        // While a slide runs, indicatorRect is left to it, so a layout pass does not make the
        // thumb jump.
        if (animator?.isRunning != true) {
            indicatorRect.set(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat())
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        val thumb = thumbDrawable
        if (thumb != null && !indicatorRect.isEmpty) {
            thumb.setBounds(
                indicatorRect.left.toInt(), indicatorRect.top.toInt(),
                indicatorRect.right.toInt(), indicatorRect.bottom.toInt()
            )
            thumb.draw(canvas)
        }
        super.dispatchDraw(canvas)
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val SLIDE_DURATION_MS = 250L
    }
}
