package app.solvivia

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R

/**
 * Save button of the rule editor. An incomplete draft or one whose actions or trigger conflict is
 * refused with a toast and the editor stays open. Saving a draft made from a builtin replaces that
 * builtin. [saved] keeps a second tap from saving twice.
 */
class SaveRuleAction(
    private val saved: kotlin.jvm.internal.Ref.BooleanRef,
    private val draft: ActionDraft,
    private val nameInput: EditText?,
    private val optionOneSwitch: SwitchCompat?,
    private val optionTwoSwitch: SwitchCompat?,
    private val optionThreeSwitch: SwitchCompat?,
    private val optionFourSwitch: SwitchCompat?,
    private val dialog: VehicleActionDialog,
    private val prefilledBuiltin: BuiltinKind?,
    private val dialogView: View,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        if (saved.element) return
        val context = dialog.activity
        val kind = draft.kind
        val conditionCount = when (kind) {
            null -> 0
            DoorKind.GEAR_ENTER -> draft.gears.size
            DoorKind.SPEED -> draft.speeds.size
            DoorKind.DOOR, DoorKind.TRUNK -> draft.positions.size
        }
        if (kind == null || conditionCount == 0 || draft.actions.isEmpty()) {
            ToastHelper.show(context, false, R.string.vehicle_rule_incomplete)
            return
        }
        val actions = VehicleActionDialog.normalizeSeatActions(draft.actions)
        val rule = VehicleRule(
            id = draft.id,
            name = nameInput?.text?.toString()?.trim() ?: draft.name,
            kind = kind,
            gears = if (kind == DoorKind.GEAR_ENTER) draft.gears.toList() else emptyList(),
            speeds = if (kind == DoorKind.SPEED) draft.speeds.toList() else emptyList(),
            positions = if (kind == DoorKind.DOOR || kind == DoorKind.TRUNK) draft.positions.toList() else emptyList(),
            actions = actions,
            enabled = draft.enabled,
            inverse = draft.inverse && kind != DoorKind.GEAR_ENTER && conditionCount > 1,
            delaySeconds = draft.delaySeconds.coerceAtLeast(0),
            optionOne = optionOneSwitch?.isChecked ?: draft.optionOne,
            optionTwo = optionTwoSwitch?.isChecked ?: draft.optionTwo,
            optionThree = optionThreeSwitch?.isChecked ?: draft.optionThree,
            optionFour = optionFourSwitch?.isChecked ?: draft.optionFour,
        )
        if (VehicleActionDialog.hasConflictingActions(rule.actionTypes().toSet()) ||
            (rule.enabled && BuiltinRules.hasConflict(context, rule, rule.id.ifEmpty { null }, prefilledBuiltin))
        ) {
            ToastHelper.show(context, false, R.string.vehicle_rule_conflict)
            return
        }
        saved.element = true
        val stored = SeatLevels.saveRule(context, rule)
        if (prefilledBuiltin != null) {
            BuiltinRules.setEnabled(context, prefilledBuiltin)
        }
        // An edited rule starts without queued triggers or open asks of its old version.
        SolviViaEngine.resetPending(stored.id)
        BuiltinRules.applyRules(context)
        dialog.resetFilter(dialogView)
        di?.dismiss()
    }
}
