/*
 * Dismiss listener: kind 0 clears ReceivePanelController's promptShown, and any other kind clears
 * HubSettingsPanel's refreshPending2 when set.
 */
package app.launcher.ui

import android.content.DialogInterface

class DialogDismissListener4(
    private val kind: Int,
    private val owner: Any
) : DialogInterface.OnDismissListener {
    override fun onDismiss(p0: DialogInterface) {
        when (kind) {
            0 -> (owner as ReceivePanelController).promptShown = false
            else -> {
                val panel = owner as HubSettingsPanel
                if (panel.refreshPending2) {
                    panel.refreshPending2 = false
                }
            }
        }
    }
}
