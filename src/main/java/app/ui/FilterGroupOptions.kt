package app.ui

import app.solvivia.ConditionOptions
import app.solvivia.VehicleActionDialog

/** Option labels of a condition-picker tab. */
class FilterGroupOptions(
    private val kind: Int,
    private val dialog: VehicleActionDialog,
) : (Int) -> List<String> {
    override fun invoke(group: Int): List<String> = ConditionOptions.labels(dialog.activity, group)
}
