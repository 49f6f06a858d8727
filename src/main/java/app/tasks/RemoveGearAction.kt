package app.tasks

import app.solvivia.ActionDraft

/** Remove button of a gear row in the edit dialog: drops [gear] from the draft and rebuilds the rows. */
class RemoveGearAction(
    private val draft: ActionDraft,
    private val gear: Int,
    private val refresh: () -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        draft.gears.remove(gear)
        refresh()
    }
}
