package app.statusbar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * The status-bar cover's background: black at the level the user set (`status_bar_alpha_percent`,
 * 0..100, see [BrightnessControllerRef.getLevel]), fading out towards the middle when
 * `status_bar_center_fade` is on. The last background is kept with the level it was built for.
 */
object BrightnessController {
    private const val PREFS = "launcher_prefs"

    @Volatile private var cachedValue: Int? = null
    @Volatile private var cachedFade: Boolean? = null
    @Volatile private var cachedBackground: Drawable? = null

    fun isCenterFadeEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("status_bar_center_fade", false)

    /** The stored background level in percent. */
    fun getLevel(context: Context): Int =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt("status_bar_alpha_percent", 100).coerceIn(0, 100)

    fun setCachedValue(value: Int?) {
        cachedValue = value
    }

    fun setCachedBackground(background: Drawable?) {
        cachedBackground = background
    }

    fun reset() {
        cachedFade = null
    }

    fun buildBackground(context: Context): Drawable {
        val level = BrightnessControllerRef.getLevel(context)
        val fade = isCenterFadeEnabled(context)
        val cached = cachedBackground
        if (cached != null && cachedValue == level && cachedFade == fade) {
            return cached.constantState?.newDrawable()?.mutate() ?: cached
        }
        val color = Color.argb(level * 255 / 100, 0, 0, 0)
        val background: Drawable = if (fade) {
            GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(color, Color.TRANSPARENT, color))
        } else {
            ColorDrawable(color)
        }
        cachedValue = level
        cachedFade = fade
        cachedBackground = background
        return background.constantState?.newDrawable()?.mutate() ?: background
    }
}
