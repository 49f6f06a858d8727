/*
 * Dialog button callback that clears the panel's pendingRequest, but only if its index still
 * equals endTimeIndex when clicked.
 */
package app.launcher.ui

import android.content.DialogInterface

class DialogDismissListener2(
    val index: Int,
    val host: HubSettingsPanel,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (index == host.endTimeIndex) {
            host.pendingRequest = null
        }
    }
}
