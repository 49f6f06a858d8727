package app.launcher.ui

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.solvivia.ActionDraft
import app.solvivia.VehicleActionDialog

/**
 * Kind 5, the delay row of the automation rule editor: asks for the delay in seconds (0–3600) and
 * stores it on the draft; the row then shows the new value.
 */
class DelayEditClick(
    val dialog: VehicleActionDialog,
    val draft: ActionDraft,
    val valueView: TextView?,
    val clearView: TextView?,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        val activity = dialog.activity
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        if (draft.delaySeconds > 0) input.setText(draft.delaySeconds.toString())
        DialogHelper.showAlert(
            activity,
            valueView?.text?.toString().orEmpty(),
            null,
            contentView = input,
            level = AlertLevel.NONE,
            positiveText = activity.getString(android.R.string.ok),
            positiveListener = { _, _ ->
                draft.delaySeconds = (input.text.toString().toIntOrNull() ?: 0).coerceIn(0, 3600)
                VehicleActionDialog.updateDurationText(draft, valueView, dialog, clearView)
            },
            negativeText = activity.getString(android.R.string.cancel),
        )
    }
}
