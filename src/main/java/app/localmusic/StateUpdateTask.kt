package app.localmusic

import app.boot.LauncherHelper
import app.launcher.ui.HubType
import app.settings.PanelController

/**
 * Runs once the settings hub host is ready; [kind] 2: the hub shows page [type], unless a later
 * navigation or hide has moved [PanelController.sequence] past [id].
 */
class StateUpdateTask(private val id: Int, private val type: HubType, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            else -> {
                if (id != PanelController.sequence) return
                val panel = LauncherHelper.mainActivity()?.settingsPanel() ?: return
                val root = panel.rootView ?: return
                panel.currentPage = type
                panel.showPage(root, type, type == HubType.Theme, true)
            }
        }
    }
}
