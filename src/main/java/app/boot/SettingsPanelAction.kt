/*
 * Callback on a SettingsPanelActivity that picks its work by actionId. Ids 0, 2 and 3 call
 * refreshPanel. Id 1 clears reloadPending and then reloads. Any other id re-shows the hub, but
 * only when the panel is at least STARTED, the main activity's UI is ready and the panel host is
 * empty.
 */
package app.boot

import app.launcher.ui.DeskPanelController

import androidx.lifecycle.Lifecycle

import com.fenvevia.qiangu.launcher.SettingsPanelActivity

class SettingsPanelAction(
    val panelActivity: SettingsPanelActivity,
    val actionId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        val activity = this.panelActivity
        when (this.actionId) {
            0 -> {
                activity.refreshPanel()
            }
            1 -> {
                activity.reloadPending = false
                activity.reloadPanel()
            }
            2 -> {
                activity.refreshPanel()
            }
            3 -> {
                activity.refreshPanel()
            }
            else -> {
                // Re-show the panel in its empty host once the main activity is usable
                val panel = this.panelActivity
                // The flag is cleared before the checks, so it resets even if the hub is not
                // shown.
                panel.reopenPending = false
                if (!panel.isFinishing && !panel.isDestroyed &&
                    panel.lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0) {
                    val mainActivity = LauncherHelper.mainActivityRef?.get()
                        ?.takeIf { !it.isFinishing && !it.isDestroyed }
                    if (mainActivity?.isUiReady() == true) {
                        val panelHost = panel.panelHost
                        // A host that already has children is left alone, so repeated calls do not
                        // add a second hub.
                        if (panelHost != null && panelHost.childCount <= 0) {
                            // The callback passed here is a new action with id 3, which maps to
                            // refreshPanel.
                            DeskPanelController.showHub(
                                mainActivity.deskPanelController(), panel.hubType, panel, panelHost,
                                SettingsPanelAction(this.panelActivity, 3))
                        }
                    }
                }
            }
        }
        // Every branch returns Unit.
        return Unit
    }
}
