package app.launcher.ui

import app.launcher.nav.DisclaimerCallback
import app.settings.PanelController
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * The settings actions offered from the nav popups, by kind: 6 shows the disclaimer (unless it
 * was accepted), 7 opens the hub page with the nav-bar and window settings.
 */
class SettingsSource(private val activity: MainActivity, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            6 -> DisclaimerCallback.show(activity)
            7 -> PanelController.openPanel(activity, HubType.Extras, null)
        }
        return Unit
    }
}
