package app.settings

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources

/** Loads the settings hub's drawables, vector ones included, through AppCompat. */
internal object SettingsDrawables {
    fun load(context: Context, resId: Int): Drawable? = AppCompatResources.getDrawable(context, resId)
}
