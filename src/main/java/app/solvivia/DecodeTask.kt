package app.solvivia

import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R

/**
 * OK of the action picker: the selection replaces the draft's actions, or is appended to them when
 * adding (z). Conflicting actions are refused with a toast.
 */
class DecodeTask(
    private val selection: MutableSet<ActionItem>,
    private val dialog: VehicleActionDialog,
    private val draft: ActionDraft,
    private val z: Boolean,
    private val groups: List<ActionGroup>,
    private val onDone: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(group: Int) {
        val chosen = if (z) draft.actions + selection else selection.toList()
        val actions = VehicleActionDialog.normalizeSeatActions(chosen.distinct())
        if (VehicleActionDialog.hasConflictingActions(actions.map { it.kind }.toSet())) {
            ToastHelper.show(dialog.activity, false, R.string.vehicle_rule_conflict)
            return
        }
        draft.actions = actions
        onDone()
    }
}
