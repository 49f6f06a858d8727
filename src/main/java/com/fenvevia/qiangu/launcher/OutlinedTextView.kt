package com.fenvevia.qiangu.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that can draw a stroke of [outlineColor] around its glyphs, so desktop text stays
 * readable over a bright wallpaper. A width of 0 draws plain text.
 */
class OutlinedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {
    var outlineWidthPx: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var outlineColor: Int = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private var drawingOutline = false

    override fun onDraw(canvas: Canvas) {
        if (outlineWidthPx <= 0f) {
            super.onDraw(canvas)
            return
        }
        val fillColors = textColors
        drawingOutline = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = outlineWidthPx
        setTextColor(outlineColor)
        super.onDraw(canvas)
        paint.style = Paint.Style.FILL
        setTextColor(fillColors)
        drawingOutline = false
        super.onDraw(canvas)
    }

    // Changing the colour for the outline pass must not schedule another frame.
    override fun invalidate() {
        if (!drawingOutline) super.invalidate()
    }
}
