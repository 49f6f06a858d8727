package app.boot

import com.fenvevia.qiangu.launcher.AppListActivity

/**
 * Told when a panel shown over the app list closed; [kind] 1 is the app list's own side panel,
 * which may then be shown again.
 */
class PanelCallback(private val activity: AppListActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 1) activity.panelVisible = false
    }
}
