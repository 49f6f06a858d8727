/*
 * Runs an optional callback on dismiss, but only while the shared BooleanRef is still false. Mode
 * 1 sets the flag before the call, so later dismissals sharing that ref skip it.
 */
package app.launcher.ui

import android.content.DialogInterface
import app.update.UpdateListeners
import kotlin.jvm.internal.Ref

class DialogDismissListener(
    private val flag: Ref.BooleanRef,
    private val callback: (() -> Unit)?,
    private val mode: Int,
) : DialogInterface.OnDismissListener {

    /**
     * Uses UpdateListeners as the callback.
     */
    constructor(
        flag: Ref.BooleanRef,
        mode: Int,
    ) : this(flag, UpdateListeners, mode)

    override fun onDismiss(dialog: DialogInterface?) {
        when (mode) {
            1 -> {
                if (!flag.element) {
                    flag.element = true
                    callback?.invoke()
                }
            }

            else -> {
                if (!flag.element) {
                    callback?.invoke()
                }
            }
        }
    }
}
