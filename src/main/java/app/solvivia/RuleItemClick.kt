/*
 * Handles the edit and delete buttons of a rule card. Editing passes either the custom rule or the
 * builtin item to showEditDialog and leaves the other argument null. Deleting builds a
 * ConfirmClickListener and shows a warning prompt whose OK button runs it.
 */
package app.solvivia

import android.view.View
import app.dock.pip.ConfirmClickListener
import app.launcher.ui.AlertLevel
import app.launcher.ui.PromptDialogUtil
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.R

/** A rule card's buttons: kind 0 opens the editor, kind 1 asks before deleting the rule. */
class RuleItemClick(
    private val item: RuleItem,
    private val dialog: VehicleActionDialog,
    private val root: View,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kind == 0) {
            when (item) {
                is BuiltinItem -> dialog.showEditDialog(root, null, item)
                is CustomItem -> dialog.showEditDialog(root, item.config, null)
            }
            return
        }
        // Deleting needs the dialog's activity to be a HostActivity; otherwise the tap does
        // nothing.
        val host = dialog.activity as? HostActivity ?: return
        // ConfirmClickListener kind 4 removes a builtin, any other kind a custom rule by id.
        val confirm = when (item) {
            is BuiltinItem -> ConfirmClickListener(dialog, item.kind, root, 4)
            is CustomItem -> ConfirmClickListener(dialog, item.config.id, root, 5)
        }
        // Nothing is removed here; removal waits for the prompt's positive button, which runs the
        // listener built above.
        PromptDialogUtil.showPromptDialog(
            host,
            host.getString(R.string.vehicle_rule_delete_title),
            host.getString(R.string.vehicle_rule_delete_message),
            level = AlertLevel.WARNING,
            positiveText = host.getString(android.R.string.ok),
            positiveListener = confirm,
            negativeText = host.getString(android.R.string.cancel),
        )
    }
}
