package app.launcher.ui

import android.view.View

/**
 * Click on a hub navigation row ([kind], see PageViewSetup): 0 goes back to the basic page,
 * 1 to the Donate page, 2 to the general page.
 */
class HubClickListener(
    val panel: HubSettingsPanel,
    val root: View,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val type = when (kind) {
            0 -> HubType.BasicHub
            1 -> HubType.Donate
            else -> HubType.GeneralHub
        }
        panel.showPage(root, type, false, true)
    }
}
