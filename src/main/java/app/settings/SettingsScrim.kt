package app.settings

import android.content.Context
import android.view.View

/** The scrim behind the settings hub when it runs in [com.fenvevia.qiangu.launcher.SettingsPanelActivity]. */
object SettingsScrim {
    /** Re-applied on resume: the activity's scrim stays clear, the hub draws its own card. */
    fun apply(context: Context, scrim: View) {
        SettingsTheme.clearScrim(context, scrim)
    }
}
