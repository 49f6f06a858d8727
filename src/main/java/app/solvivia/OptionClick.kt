/*
 * Handles a tap on one option of the picker's grid. idSet holds the selected indices of the group
 * shown. Every change is reported through onOptionToggled so the caller's own sets follow it.
 * After a change in a multi-select picker, the grid is rebuilt from the same inputs.
 */
package app.solvivia

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * An option of the picker's grid: toggles it in the shown group's selection and redraws the grid.
 * A single-select picker keeps one option and closes; a multi-select one respects maxSelectCount.
 */
class OptionClick(
    private val maxSelectCount: Int?,
    private val groupIndex: Ref.IntRef,
    private val dialogRef: Ref.ObjectRef<Any?>,
    private val canSelect: (Int, Int) -> Boolean,
    private val index: Int,
    private val multiSelect: Boolean,
    private val idSet: MutableSet<Int>,
    private val onOptionToggled: (Int, Int, Boolean) -> Unit,
    private val optionGrid: LinearLayout,
    private val optionsOf: (Int) -> List<String>,
    private val columnsOf: (Int) -> Int,
    private val selections: HashMap<Int, MutableSet<Int>>,
    private val selectedOf: (Int) -> Iterable<Int>,
    private val h0: VehicleActionDialog,
    private val spacingPx: Int,
    private val itemHeight: Int,
    private val horizontalPaddingPx: Int,
    private val context: Context,
    private val selectedTextColor: Int,
    private val normalTextColor: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val group = groupIndex.element
        // A selected option is always deselected, without the canSelect or limit checks.
        if (idSet.contains(index)) {
            idSet.remove(index)
            onOptionToggled(group, index, false)
        } else {
            if (!canSelect(group, index)) return
            // Single-select drops the earlier choice before adding. Multi-select refuses a new
            // option once the limit is reached: with maxSelectCount 2 and two chosen, a third tap
            // does nothing, while null sets no limit.
            if (!multiSelect) {
                idSet.clear()
            } else if (maxSelectCount != null && idSet.size >= maxSelectCount) {
                return
            }
            idSet.add(index)
            onOptionToggled(group, index, true)
            // Single-select closes the dialog held in dialogRef right after the choice and skips
            // the rebuild.
            if (!multiSelect) {
                (dialogRef.element as? DialogInterface)?.dismiss()
                return
            }
        }
        VehicleActionDialog.buildOptionGrid(
            optionGrid, optionsOf, groupIndex, columnsOf, selections, selectedOf, h0, spacingPx, itemHeight,
            horizontalPaddingPx, context, selectedTextColor, normalTextColor, maxSelectCount, dialogRef,
            canSelect, multiSelect, onOptionToggled
        )
    }
}
