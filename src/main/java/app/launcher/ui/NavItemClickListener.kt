package app.launcher.ui

import android.content.Intent
import android.provider.Settings
import android.view.View

/**
 * Click on a row of a hub page ([kind] is the row, see PageViewSetup): the payment rows open the
 * Donate page, the dock previews the Theme page, the notification rows the system's
 * notification-access screen; the others redraw the open page.
 */
class NavItemClickListener(
    val panel: HubSettingsPanel,
    val root: View,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            8, 12, 23, 24, 25 -> panel.showPage(root, HubType.Donate, false, true)
            19, 20 -> panel.showPage(root, HubType.Theme, true, true)
            21, 22 -> runCatching {
                panel.activity.startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure { panel.openAppSettings() }
            else -> panel.refreshCurrentView()
        }
    }
}
