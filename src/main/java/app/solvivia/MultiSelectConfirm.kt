package app.solvivia

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/** OK of a multi-select picker: marks it confirmed and hands the shown group to onConfirm. */
class MultiSelectConfirm(
    private val confirmed: Ref.BooleanRef,
    private val onConfirm: (Int) -> Unit,
    private val groupIndex: Ref.IntRef,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (confirmed.element) return
        confirmed.element = true
        onConfirm(groupIndex.element)
        dialog?.dismiss()
    }
}
