package com.fenvevia.qiangu.launcher

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view that can draw an outline around its glyphs ([TextOutline]). */
class OutlinedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {
    // Nullable only because the base constructor calls invalidate() before it is set.
    private val outline: TextOutline? = TextOutline(this)
    var outlineWidthPx by outline!!::widthPx
    var outlineColor by outline!!::color

    override fun onDraw(canvas: Canvas) = outline!!.draw(canvas) { super.onDraw(it) }

    override fun invalidate() {
        if (outline?.drawing != true) super.invalidate()
    }
}
