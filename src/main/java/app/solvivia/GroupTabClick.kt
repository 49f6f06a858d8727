/*
 * Handles a tap on one tab of the option picker. It writes the tapped index into the shared
 * groupIndex ref and reports it through onGroupChanged. It then rebuilds both the tab bar and the
 * option grid through VehicleActionDialog, passing on every view, size, colour and callback it was
 * built with, so the rebuilt tabs and options get fresh listeners of the same shape.
 */
package app.solvivia

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** A tab of the option picker: switches the shown group and redraws the tabs and the grid. */
class GroupTabClick(
    private val groupIndex: Ref.IntRef,
    private val index: Int,
    private val onGroupChanged: (Int) -> Unit,
    private val groupTabBar: LinearLayout,
    private val view: View,
    private val optionGrid: LinearLayout,
    private val groupTitles: List<String>,
    private val h0: VehicleActionDialog,
    private val spacingPx: Int,
    private val optionHeight: Int,
    private val horizontalPaddingPx: Int,
    private val context: Context,
    private val selectedTextColor: Int,
    private val normalTextColor: Int,
    private val optionsOf: (Int) -> List<String>,
    private val columnsOf: (Int) -> Int,
    private val selections: HashMap<Int, MutableSet<Int>>,
    private val selectedOf: (Int) -> Iterable<Int>,
    private val maxSelectCount: Int?,
    private val dialogRef: Ref.ObjectRef<Any?>,
    private val canSelect: (Int, Int) -> Boolean,
    private val multiSelect: Boolean,
    private val onOptionToggled: (Int, Int, Boolean) -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Tapping the tab already shown does nothing, so no callback fires and nothing is rebuilt.
        if (groupIndex.element == index) return
        groupIndex.element = index
        onGroupChanged(index)
        // The tab bar is rebuilt from the updated groupIndex first; the grid then reads the same
        // ref to show the new group's options and selections.
        VehicleActionDialog.buildGroupTabs(
            groupTabBar, view, optionGrid, groupTitles, h0, spacingPx, optionHeight, horizontalPaddingPx,
            groupIndex, context, selectedTextColor, normalTextColor, onGroupChanged, optionsOf, columnsOf,
            selections, selectedOf, maxSelectCount, dialogRef, canSelect, multiSelect, onOptionToggled
        )
        VehicleActionDialog.buildOptionGrid(
            optionGrid, optionsOf, groupIndex, columnsOf, selections, selectedOf, h0, spacingPx, optionHeight,
            horizontalPaddingPx, context, selectedTextColor, normalTextColor, maxSelectCount, dialogRef,
            canSelect, multiSelect, onOptionToggled
        )
    }
}
