/*
 * Runs the stored callback when a dialog button is clicked, whatever the button position or which
 * value.
 */
package app.dock.pip

import android.content.DialogInterface

class DialogButtonListener(
    val which: Int, val callback: () -> Unit,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, pos: Int) {
        when (this.which) {
            0 -> {
                callback.invoke()
            }
            else -> {
                callback.invoke()
            }
        }
    }
}
