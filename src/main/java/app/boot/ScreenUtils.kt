package app.boot

import android.content.Context

/** Screen size helpers. */
object ScreenUtils {
    /** The screen's width and height in pixels (see [LanguageManager.getScreenSize]). */
    fun screenSize(context: Context): Pair<Int, Int> = LanguageManager.getScreenSize(context)
}
