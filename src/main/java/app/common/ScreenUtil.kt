package app.common

import android.content.Context
import app.boot.LanguageManager

/** Screen orientation as the launcher decides it. */
object ScreenUtil {
    fun isPortrait(context: Context): Boolean = LanguageManager.isPortraitScreen(context)
}
