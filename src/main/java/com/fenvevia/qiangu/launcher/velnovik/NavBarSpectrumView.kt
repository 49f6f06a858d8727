package com.fenvevia.qiangu.launcher.velnovik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.velnovik.StripDrawMode

/**
 * A level strip: a bar of [stripThicknessPx] whose length follows the audio level (0..1). In a
 * horizontal view it lies along the bottom edge and grows per [drawMode]; in a vertical (side)
 * view it stands along the inner edge and grows upwards.
 */
class NavBarSpectrumView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    var drawMode: StripDrawMode = StripDrawMode.STRIP_BOTTOM_LTR
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(79, 195, 247) }
    private var stripThicknessPx = 3f * resources.displayMetrics.density
    private var level = 0f

    fun setColorRgb(red: Int, green: Int, blue: Int) {
        val color = Color.rgb(red, green, blue)
        if (paint.color == color) return
        paint.color = color
        invalidate()
    }

    fun setStripThicknessPx(thickness: Float) {
        if (thickness <= 0f || thickness == stripThicknessPx) return
        stripThicknessPx = thickness
        invalidate()
    }

    /** Rises at once, falls by at most a fifth per frame, so the strip decays smoothly. */
    fun setStripLevel(value: Float) {
        val target = value.coerceIn(0f, 1f)
        val next = if (target >= level) target else maxOf(target, level - 0.2f)
        if (next == level) return
        level = next
        invalidate()
    }

    /** Empties the strip at once. */
    fun clear() {
        if (level == 0f) return
        level = 0f
        invalidate()
    }

    /** Back to the initial, empty state. */
    fun reset() {
        level = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (level <= 0f) return
        val w = width.toFloat()
        val h = height.toFloat()
        if (h > w) {
            val length = h * level
            canvas.drawRect(0f, h - length, minOf(stripThicknessPx, w), h, paint)
            return
        }
        val length = w * level
        val top = h - minOf(stripThicknessPx, h)
        when (drawMode) {
            StripDrawMode.STRIP_BOTTOM_LTR -> canvas.drawRect(0f, top, length, h, paint)
            StripDrawMode.STRIP_BOTTOM_RTL -> canvas.drawRect(w - length, top, w, h, paint)
            StripDrawMode.STRIP_BOTTOM_CENTER -> canvas.drawRect((w - length) / 2f, top, (w + length) / 2f, h, paint)
        }
    }
}
