package app.boot

import android.content.Context
import app.util.LauncherUtils

/**
 * Style of the desktop cards: in the day theme they are light with dark text ([isDarkTheme]
 * means dark text), at night dark with light text; their opacity is "card_alpha_percent".
 */
object CardAppearance {

    fun isDarkTheme(context: Context): Boolean = !context.isNightMode()

    fun getAlphaPercent(context: Context): Int =
        LauncherUtils.getPrefs(context).getInt("card_alpha_percent", 100).coerceIn(0, 100)
}
