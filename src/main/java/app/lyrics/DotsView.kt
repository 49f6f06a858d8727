/*
 * Non-interactive view that draws up to three dots in a row, sized from a dp value passed through
 * LauncherHelper.scaleFontSize. applyState is the only way in. It hides the view unless both the
 * show flag and the state's visible flag are true. Otherwise it stores the size, color and state.
 * onMeasure derives dotRadius, and onDraw reuses it, so the geometry drawn follows the last
 * measure pass. Each dot's alpha and radius scale come from its CharStyle, and breath scales the
 * whole row.
 */
package app.lyrics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.boot.LauncherHelper
import kotlin.math.roundToInt

class DotsView(context: Context) : View(context, null) {
    private var sizeDp: Float = 18f
    private var color: Int = 0
    private var state: DotsState = DotsDefaults.hidden
    /**
     * Written by onMeasure and read by onDraw; it stays 1 until the first measure.
     */
    private var dotRadius: Float = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
    }

    fun applyState(show: Boolean, newState: DotsState, newSizeDp: Float, newColor: Int) {
        val shouldShow = show && newState.visible
        // When hidden, only the state is reset, and the size and color keep their old values.
        if (!shouldShow) {
            if (visibility != GONE) {
                visibility = GONE
            }
            state = DotsDefaults.hidden
            return
        }
        // A size change alters the measured dimensions, so it needs requestLayout; a new color or
        // state only needs a redraw.
        val sizeChanged = sizeDp != newSizeDp
        sizeDp = newSizeDp
        color = newColor
        state = newState
        if (visibility != VISIBLE) {
            visibility = VISIBLE
        }
        if (sizeChanged) {
            requestLayout()
        } else {
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val scaledDp = LauncherHelper.scaleFontSize(context, sizeDp)
        // Example: a scaled value of 18 gives radius 6.84, dotsWidth about 60.58 (two spacings
        // plus one diameter), extraStart 0.68 and extraEnd 5.37, so the width rounds to 67 and the
        // height 15.05 rounds to 15.
        dotRadius = (scaledDp * DOT_SIZE_RATIO).coerceAtLeast(1f)
        val dotsWidth = (DOT_SPACING_MULTIPLIER * dotRadius * 2f) + (dotRadius * 2f)
        val extraStart = dotRadius * 0.100000024f
        val extraEnd = (dotsWidth - dotRadius) * 0.100000024f
        val contentWidth = (dotsWidth + extraStart + extraEnd).roundToInt()
        val contentHeight = (dotRadius * 2f * DOTS_HEIGHT_MULTIPLIER).roundToInt()
            .coerceAtLeast(1)
        // resolveSize lets the parent's measure spec cap or override the desired size.
        val measuredWidth = resolveSize(
            contentWidth + paddingLeft + paddingRight,
            widthMeasureSpec,
        )
        val measuredHeight = resolveSize(
            contentHeight + paddingTop + paddingBottom,
            heightMeasureSpec,
        )
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        val dots = state.dots
        if (dots.isEmpty() || dotRadius <= 0f) {
            return
        }
        val r = dotRadius
        val dotSpacing = DOT_SPACING_MULTIPLIER * r
        // Same margin as extraStart in onMeasure, so the first dot sits inside the width that was
        // measured.
        val contentPadding = r * 0.100000024f

        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        var cx = paddingLeft + contentPadding + r

        // Scaling pivots on the first dot's center, so a breath below 1 pulls the other dots
        // toward it. The save and restore keep the scale from affecting later drawing.
        val saveCount = canvas.save(); canvas.scale(state.breath, state.breath, cx, centerY)
        for (index in 0 until 3) {
            // Lists with fewer than three dots skip the missing slots, and entries past index 2
            // are never drawn.
            val dot = dots.getOrNull(index) ?: continue
            val centerX = cx + (dotSpacing * index)
            paint.color = colorWithAlpha(color, dot.alpha)
            canvas.drawCircle(centerX, centerY, r * dot.scale, paint)
        }
        canvas.restoreToCount(saveCount)

    }

    private fun colorWithAlpha(baseColor: Int, alpha: Float): Int {
        // Base alpha is floored at 1, so a fully transparent color still yields alpha 1 at full
        // dot alpha. Example: base 255 with dot alpha 0.5 gives 127.5, which rounds to 128.
        val baseAlpha = Color.alpha(baseColor).coerceAtLeast(1)
        val finalAlpha = (baseAlpha * alpha.coerceIn(0f, 1f))
            .roundToInt()
            .coerceIn(0, 255)
        // Keeps the RGB bytes and replaces the top byte with the computed alpha.
        return (baseColor and 0x00FFFFFF) or (finalAlpha shl 24)
    }

    private companion object {
        const val DOT_SIZE_RATIO = 0.38f
        const val DOT_SPACING_MULTIPLIER = 3.4285715f
        const val DOTS_HEIGHT_MULTIPLIER = 1.1f
    }
}
