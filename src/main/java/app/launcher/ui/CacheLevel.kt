package app.launcher.ui

import android.content.DialogInterface

/**
 * The secondary button of a prompt. Kind 1 is the stop-receiving prompt of
 * [ReceivePanelController]: the receiver keeps running, the prompt closes and may be shown again.
 */
class CacheLevel(
    private val kind: Int,
    private val owner: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            1 -> {
                (owner as ReceivePanelController).promptShown = false
                dialog?.dismiss()
            }
            else -> throw IllegalStateException("CacheLevel kind $kind")
        }
    }
}
