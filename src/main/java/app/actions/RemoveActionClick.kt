package app.actions

import android.view.View
import app.solvivia.ActionDraft
import app.solvivia.ActionItem

/** Remove button of an action row in the edit dialog: drops the action and rebuilds the rows. */
class RemoveActionClick(
    private val draft: ActionDraft,
    private val action: ActionItem,
    private val refresh: () -> Unit,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        draft.actions.remove(action)
        refresh()
    }
}
