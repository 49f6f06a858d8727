/*
 * Wires a dialog's button and dismiss handling once the dialog arrives through invoke. The button
 * closes the dialog, and closing it reports to DeskPanelController.onDialogDismissed with the
 * stored host and provider.
 */
package app.launcher.ui

import android.widget.ImageButton
import app.callback.ResultCallback
import app.callback.ValueProvider
import app.savedstate.AlertDialogHost
import kotlin.jvm.internal.Lambda

class DialogButtonBinder(
    private val button: ImageButton?,
    private val host: DeskPanelController,
    private val onDismiss: ValueProvider,
    private val mode: Int,
) : Lambda<Any?>(1), ResultCallback {

    /**
     * Mode 0 skips the button when it is null; any other mode expects a non-null button.
     */
    private fun bind(dialog: AlertDialogHost): Unit = when (mode) {
        0 -> {
            button?.setOnClickListener { dialog.dismiss() }
            dialog.setOnDismissListener { DeskPanelController.onDialogDismissed(host, onDismiss) }
        }
        else -> {
            button!!.setOnClickListener { dialog.dismiss() }
            dialog.setOnDismissListener { DeskPanelController.onDialogDismissed(host, onDismiss) }
        }
    }

    override fun invoke(p1: Any?): Any? {
        bind(p1 as AlertDialogHost)
        return Unit
    }
}
