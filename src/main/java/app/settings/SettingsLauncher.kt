package app.settings

import android.content.Context
import app.launcher.ui.SettingsEntry

/** Opens the settings hub from outside the settings code. */
object SettingsLauncher {
    /** Opens the hub on [entry]'s page, as an overlay or in the settings activity. */
    fun open(context: Context, entry: SettingsEntry) {
        PanelController.openPanel(context, entry, null)
    }
}
