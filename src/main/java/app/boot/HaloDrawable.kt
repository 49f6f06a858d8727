package app.boot

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * An icon with a halo: [drawable] is drawn in [contrast] colour shifted by [width] px in eight
 * directions, then on top in [color] (or untinted when [tinted] is false), so light icons stay
 * readable on a light background and dark ones on a dark one.
 */
class HaloDrawable(
    val drawable: Drawable,
    var color: Int,
    var contrast: Int,
    var width: Float,
    var tinted: Boolean,
) : Drawable() {

    private val offsets = arrayOf(
        -1f to -1f, 0f to -1f, 1f to -1f, -1f to 0f, 1f to 0f, -1f to 1f, 0f to 1f, 1f to 1f,
    )

    override fun draw(canvas: Canvas) {
        if (width > 0f) {
            drawable.colorFilter = PorterDuffColorFilter(contrast, PorterDuff.Mode.SRC_IN)
            for ((dx, dy) in offsets) {
                val save = canvas.save()
                canvas.translate(dx * width, dy * width)
                drawable.draw(canvas)
                canvas.restoreToCount(save)
            }
        }
        drawable.colorFilter = if (tinted) PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) else null
        drawable.draw(canvas)
    }

    override fun onBoundsChange(bounds: Rect) {
        drawable.bounds = bounds
    }

    override fun getIntrinsicWidth(): Int = drawable.intrinsicWidth

    override fun getIntrinsicHeight(): Int = drawable.intrinsicHeight

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
