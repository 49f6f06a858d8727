package app.common

import android.view.View
import app.solvivia.ActionItem
import app.solvivia.VehicleActionDialog

/** Run button of an action row in the edit dialog: runs that one action now. */
class RunActionClick(
    private val dialog: VehicleActionDialog,
    private val kind: Int,
    private val action: ActionItem,
) : View.OnClickListener {
    override fun onClick(v: View) {
        VehicleActionDialog.runActionNow(dialog, action)
    }
}
