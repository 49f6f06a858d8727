/*
 * Draws a vertical column of child views whose top and bottom edges fade to transparent.
 * setEdgeFraction and onSizeChanged rebuild a vertical gradient mask through updateMask, and
 * dispatchDraw draws the children into an offscreen layer, then applies that mask with DST_IN.
 * When there is no mask, the children draw straight to the canvas.
 */
package com.fenvevia.qiangu.launcher.lyric

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.LinearLayout

/** The lyric line column; its top and bottom edges fade out over a fraction of its height. */
class LyricFadeColumn @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private var edgeFraction = 0f
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // DST_IN keeps the pixels already drawn and scales their alpha by the mask's alpha, so
        // black keeps a pixel and transparent erases it.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    init {
        orientation = VERTICAL
        setWillNotDraw(false)
    }

    /** Fades [fraction] of the height at each edge (0 = no fade, at most half the height). */
    fun setEdgeFraction(fraction: Float) {
        val f = fraction.coerceIn(0f, 0.5f)
        // Values that clamp to the same result skip the rebuild and redraw, for example 0.7 and
        // 0.5 when the fraction is already 0.5.
        if (f == edgeFraction) return
        edgeFraction = f
        updateMask()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMask()
    }

    private fun updateMask() {
        val h = height.toFloat()
        // The shader is null while the height is unknown or the fade is off, which sends
        // dispatchDraw down its plain path. For example, h = 200 and fraction 0.1 give a mask that
        // is transparent at 0, opaque from 20 to 180, and transparent again at 200.
        maskPaint.shader = if (h <= 0f || edgeFraction <= 0f) null else LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT),
            floatArrayOf(0f, edgeFraction, 1f - edgeFraction, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (maskPaint.shader == null) {
            super.dispatchDraw(canvas)
            return
        }
        val w = width.toFloat()
        val h = height.toFloat()
        // The layer keeps DST_IN limited to the children's pixels, so whatever lies behind this
        // view is not erased. restoreToCount then composites the masked layer.
        val save = canvas.saveLayer(0f, 0f, w, h, null)
        super.dispatchDraw(canvas)
        canvas.drawRect(0f, 0f, w, h, maskPaint)
        canvas.restoreToCount(save)
    }
}
