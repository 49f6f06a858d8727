/*
 * Clears the settings panel's pendingRequest only when the dismissed dialog's id equals
 * endTimeIndex.
 */
package app.launcher.ui

import android.content.DialogInterface

internal class DialogDismissListener3(
    private val dialogId: Int,
    private val owner: HubSettingsPanel
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        val settings = owner
        if (dialogId == settings.endTimeIndex) {
            settings.pendingRequest = null
        }
    }
}
