package app.boot

import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import com.fenvevia.qiangu.launcher.R

/** The themed, language-wrapped context that overlays shown outside an activity inflate with. */
object UiContexts {
    /** A new context each call, so a language or theme change shows at the next inflate. */
    fun peekUiContext(context: Context): Context =
        ContextThemeWrapper(LanguageManager.wrapContext(context.applicationContext), R.style.Theme_AppDialog_Fullscreen)
}
