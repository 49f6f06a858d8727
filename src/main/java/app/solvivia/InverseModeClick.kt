package app.solvivia

import android.view.View
import android.widget.TextView

/** The any/all switch of the edit dialog: mode 0 selects "any", mode 1 "all" (inverse). */
class InverseModeClick(
    private val draft: ActionDraft,
    private val toggleContainer: View?,
    private val dialog: VehicleActionDialog,
    private val filterLabel: TextView?,
    private val filterMode: TextView?,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        draft.inverse = mode == 1
        VehicleActionDialog.updateToggleButtons(draft, toggleContainer, dialog, filterLabel, filterMode)
    }
}
