package app.trace

import android.content.Context
import app.boot.LanguageManager
import app.launcher.ui.PanelWarmer
import app.log.Logger

/** Once the desktop shell shows, the localized context and the settings panel are prepared. */
object ShellWarmer {
    fun warmUp(context: Context, reason: String) {
        LanguageManager.instance.wrapContext(context.applicationContext)
        PanelWarmer.warmUp()
        Logger.d("shell warm: $reason")
    }
}
