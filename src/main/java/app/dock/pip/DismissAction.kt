package app.dock.pip

import app.launcher.ui.AppDialog
import kotlin.jvm.internal.Ref

/**
 * Closes the dialog held in [dialogRef]. Kind 1 is the prompt dialog whose popup could not be
 * shown: the dialog is dismissed so its dismiss listener still runs.
 */
class DismissAction(
    private val dialogRef: Ref.ObjectRef<AppDialog?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        dialogRef.element?.dismiss()
    }
}
