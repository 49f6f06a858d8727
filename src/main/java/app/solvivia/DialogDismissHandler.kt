/*
 * Dismisses a dialog at most once, when shouldDismiss accepts the current selection. The second
 * argument must be a Number but is otherwise unused.
 */
package app.solvivia

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class DialogDismissHandler(
    private val dismissed: Ref.BooleanRef,
    private val shouldDismiss: (Int?) -> Boolean,
    private val selection: Ref.ObjectRef<Int?>
) : Lambda<Unit>(2), Function2<Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
        val dialog = p1 as DialogInterface
        (p2 as Number).toInt()
        if (dismissed.element) {
            return
        }
        val selected = selection.element
        if (!shouldDismiss(selected)) {
            return
        }
        // Set before dismiss so any later call returns at once.
        dismissed.element = true
        dialog.dismiss()
    }
}
