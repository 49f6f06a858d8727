package app.solvivia

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Rebuilds the condition and action rows of the edit dialog after the draft changed. kind 2 is
 * handed to condition rows and 3 to action rows; both rebuild the same way.
 */
class SelectionRefresh(
    private val kind: Int,
    private val toggleContainer: View?,
    private val doorContainer: LinearLayout?,
    private val actionContainer: LinearLayout?,
    private val filterLabel: TextView?,
    private val filterMode: TextView?,
    private val draft: ActionDraft,
    private val dialog: VehicleActionDialog,
) : () -> Unit {
    override fun invoke() {
        VehicleActionDialog.populateSelectionViews(
            dialog, doorContainer, draft, actionContainer, toggleContainer, filterLabel, filterMode
        )
    }
}
