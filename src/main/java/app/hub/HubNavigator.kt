package app.hub

import android.content.Context
import android.view.View
import app.launcher.ui.HubType
import app.settings.PanelController

/** Opens the settings hub on a section; [returnFocusView] takes the focus back when it closes. */
object HubNavigator {
    fun open(context: Context, type: HubType, returnFocusView: View?) {
        PanelController.openPanel(context, type, returnFocusView)
    }
}
