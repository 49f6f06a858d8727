package theme

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.appcompat.content.res.AppCompatResources

/** Drawables taken from the current theme. */
object Drawables {
    /** The theme's selectable-item background (the pressed and focused ripple of list rows). */
    fun itemBackground(context: Context): Drawable? {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) return null
        return AppCompatResources.getDrawable(context, value.resourceId)
    }
}
