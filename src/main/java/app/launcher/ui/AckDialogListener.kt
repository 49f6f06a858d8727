/*
 * Dialog click listener that sets the shared acknowledged flag to true before it invokes the
 * callback. The callback therefore already sees the flag set.
 */
package app.launcher.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class AckDialogListener(
    private val acknowledged: Ref.BooleanRef,
    private val callback: (() -> Unit)?,
    private val raw: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        when (raw) {
            0 -> {
                acknowledged.element = true
                // For raw 0 a null callback is skipped. Every other raw value invokes the callback
                // with no null check.
                callback?.invoke()
            }
                    1 -> {
                        acknowledged.element = true
                        callback!!()
                    }
                    else -> {
                        acknowledged.element = true
                        callback!!()
                    }
                }
            }
}
