package app.launcher.ui

import android.content.Context
import android.os.Handler
import android.os.Looper

/** The about notice shown in the settings hub: the page's HTML and whether it came from the server. */
data class AppAboutNotice(val html: String, val fromServer: Boolean)

/**
 * Turns the text fetched from the about-notice address (DispatchTask 28) into an [AppAboutNotice].
 * The last good notice is kept in the prefs, so a failed fetch shows that copy; with none kept the
 * [fallback] (empty) notice is delivered.
 */
object AppAboutNoticeLoader {
    private const val PREFS = "app_about_notice"
    private const val KEY_HTML = "html"

    val mainHandler = Handler(Looper.getMainLooper())

    val fallback = AppAboutNotice("", false)

    fun loadNotice(context: Context, text: String?): AppAboutNotice {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (text.isNullOrBlank()) {
            val cached = prefs.getString(KEY_HTML, null)
            return if (cached.isNullOrBlank()) fallback else AppAboutNotice(cached, false)
        }
        prefs.edit().putString(KEY_HTML, text).apply()
        return AppAboutNotice(text, true)
    }
}
