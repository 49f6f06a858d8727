package app.pickers

import app.solvivia.ActionGroup
import app.solvivia.ActionItem

/** Adds or removes a toggled action of a picker tab in the selected set. */
class SelectionToggle(
    private val groups: List<ActionGroup>,
    private val kind: Int,
    private val selected: MutableSet<ActionItem>,
) : (Int, Int, Boolean) -> Unit {
    override fun invoke(group: Int, index: Int, checked: Boolean) {
        val item = groups.getOrNull(group)?.items?.getOrNull(index) ?: return
        if (checked) selected.add(item) else selected.remove(item)
    }
}
