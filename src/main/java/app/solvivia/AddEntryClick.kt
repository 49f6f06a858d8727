/*
 * Opens the condition picker (kind 0) or the action picker (any other kind) in adding mode, and
 * hands it a SelectionRefresh built from the same views, draft and dialog to redraw the edit
 * dialog afterwards.
 */
package app.solvivia

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** The add buttons of the edit dialog: kind 0 adds conditions, 1 adds actions. */
class AddEntryClick(
    private val kind: Int,
    private val toggleContainer: View?,
    private val conditionList: LinearLayout?,
    private val actionList: LinearLayout?,
    private val filterLabel: TextView?,
    private val filterMode: TextView?,
    private val draft: ActionDraft,
    private val dialog: VehicleActionDialog,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The refresh kind is 2 after a condition add and 3 after an action add.
        val refresh = SelectionRefresh(if (kind == 0) 2 else 3, toggleContainer, conditionList, actionList, filterLabel, filterMode, draft, dialog)
        if (kind == 0) {
            dialog.showFilterDialog(draft, true, refresh)
        } else {
            dialog.loadAppActions(draft, true, refresh)
        }
    }
}
