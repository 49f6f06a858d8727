package com.fenvevia.qiangu.launcher

import android.graphics.Canvas
import android.graphics.Paint
import android.widget.TextView

/**
 * Draws a text view's glyphs with a stroke of [color] around them, so desktop text stays readable
 * over a bright wallpaper. A width of 0 draws plain text.
 */
internal class TextOutline(private val view: TextView) {
    var widthPx: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                view.invalidate()
            }
        }

    var color: Int = 0
        set(value) {
            if (field != value) {
                field = value
                view.invalidate()
            }
        }

    /** True during the outline pass, whose colour change must not schedule another frame. */
    var drawing = false
        private set

    /** [drawText] is the view's own onDraw. */
    fun draw(canvas: Canvas, drawText: (Canvas) -> Unit) {
        if (widthPx <= 0f) {
            drawText(canvas)
            return
        }
        val fillColors = view.textColors
        drawing = true
        view.paint.style = Paint.Style.STROKE
        view.paint.strokeWidth = widthPx
        view.setTextColor(color)
        drawText(canvas)
        view.paint.style = Paint.Style.FILL
        view.setTextColor(fillColors)
        drawing = false
        drawText(canvas)
    }
}
