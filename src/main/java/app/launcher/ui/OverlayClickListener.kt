package app.launcher.ui

import android.view.View

/**
 * Click on a quick-entry row of a hub page ([kind] is the row, see PageViewSetup): the import row
 * opens the import dialog, the quick-navigation rows the Extras page.
 */
class OverlayClickListener(
    val panel: HubSettingsPanel,
    val root: View,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> panel.showImportDialog()
            else -> panel.showPage(root, HubType.Extras, false, true)
        }
    }
}
