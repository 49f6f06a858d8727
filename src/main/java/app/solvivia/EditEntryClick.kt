package app.solvivia

import android.view.View

/** Tapping a row of the edit dialog: kind 0 edits the conditions, 1 the actions. */
class EditEntryClick(
    private val dialog: VehicleActionDialog,
    private val draft: ActionDraft,
    private val refresh: SelectionRefresh,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kind == 0) {
            dialog.showFilterDialog(draft, false, refresh)
        } else {
            dialog.loadAppActions(draft, false, refresh)
        }
    }
}
