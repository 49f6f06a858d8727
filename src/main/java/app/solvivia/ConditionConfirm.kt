package app.solvivia

import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R

/**
 * OK of the condition picker: the tab shown decides the trigger kind. Adding (z) to a draft of the
 * same kind keeps its conditions; otherwise the draft's conditions are replaced. A door asked to be
 * both open and closed is refused.
 */
class ConditionConfirm(
    private val dialog: VehicleActionDialog,
    private val z: Boolean,
    private val draft: ActionDraft,
    private val gears: MutableSet<Int>,
    private val speeds: MutableSet<SpeedCondition>,
    private val doorPositions: MutableSet<PositionCondition>,
    private val trunkPositions: MutableSet<PositionCondition>,
    private val onDone: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(group: Int) {
        val kind = ConditionOptions.kindOf(group)
        val keep = z && draft.kind == kind
        when (kind) {
            DoorKind.GEAR_ENTER -> draft.gears = ((if (keep) draft.gears else emptyList()) + gears).distinct().toMutableList()
            DoorKind.SPEED -> draft.speeds = ((if (keep) draft.speeds else emptyList()) + speeds).distinct().toMutableList()
            DoorKind.DOOR, DoorKind.TRUNK -> {
                val chosen = if (kind == DoorKind.DOOR) doorPositions else trunkPositions
                val merged = ((if (keep) draft.positions else emptyList()) + chosen).distinct()
                if (VehicleActionDialog.hasConflictingGroup(merged.toSet())) {
                    ToastHelper.show(dialog.activity, false, R.string.vehicle_rule_conflict)
                    return
                }
                draft.positions = merged.toMutableList()
            }
        }
        if (draft.kind != kind) {
            if (kind != DoorKind.GEAR_ENTER) draft.gears = ArrayList()
            if (kind != DoorKind.SPEED) draft.speeds = ArrayList()
            if (kind != DoorKind.DOOR && kind != DoorKind.TRUNK) draft.positions = ArrayList()
            draft.kind = kind
        }
        onDone()
    }
}
