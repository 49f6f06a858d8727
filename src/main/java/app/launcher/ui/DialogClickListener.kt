/*
 * Handles a dialog click by mode. Both branches first clear owner.authorizing. Mode 0 then runs
 * onSuccess and calls launchEnableUi. Any other mode calls attemptAuthorization again.
 */
package app.launcher.ui

import android.content.DialogInterface
import app.dock.pip.ActionLambda

class DialogClickListener(
    private val owner: AdbClient,
    private val onSuccess: () -> Unit,
    private val onFailed: () -> Unit,
    private val mode: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                owner.authorizing = false
                // onSuccess runs before launchEnableUi, which receives only onFailed.
                onSuccess()
                AdbKeyHelper.launchEnableUi(owner.host, onFailed)
            }

            else -> {
                owner.authorizing = false
                AdbClient.attemptAuthorization(owner, false, ActionLambda(owner, onSuccess, onFailed, 12), 5)
            }
        }
    }
}
