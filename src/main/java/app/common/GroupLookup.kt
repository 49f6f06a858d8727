package app.common

import app.solvivia.ActionGroup
import app.solvivia.ActionItem
import app.solvivia.SeatLevels
import app.solvivia.VehicleActionDialog

/**
 * Per-tab lookups of the action picker. Kind 7 gives a group's option labels ([arg] is the
 * dialog): its own labels, else each action's name. Kind 8 gives the indices of the group's
 * actions that are in the selected set [arg].
 */
class GroupLookup<T>(
    private val groups: List<ActionGroup>,
    private val kind: Int,
    private val arg: Any,
) : (Int) -> List<T> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(group: Int): List<T> {
        val items = groups.getOrNull(group)?.items ?: return emptyList()
        return when (kind) {
            7 -> {
                val context = (arg as VehicleActionDialog).activity
                groups[group].labels ?: items.map { SeatLevels.formatAction(context, it) }
            }
            else -> {
                val selected = arg as Set<ActionItem>
                items.indices.filter { items[it] in selected }
            }
        } as List<T>
    }
}
