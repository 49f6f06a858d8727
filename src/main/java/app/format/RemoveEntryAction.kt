package app.format

import app.solvivia.ActionDraft
import app.solvivia.PositionCondition
import app.solvivia.SpeedCondition

/**
 * Remove button of a condition row in the edit dialog: kind 26 drops a door position, kind 25 a
 * speed condition; the rows are rebuilt after.
 */
class RemoveEntryAction(
    private val draft: ActionDraft,
    private val entry: Any,
    private val refresh: () -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            26 -> draft.positions.remove(entry as PositionCondition)
            else -> draft.speeds.remove(entry as SpeedCondition)
        }
        refresh()
    }
}
