/*
 * Two shared selectors: one maps a Slot to its state's kind for a BarSlot or to "row" for
 * GridSlot, the other maps a GridDragState straight to its kind.
 */
package app.drag

import kotlin.jvm.internal.Lambda

class SlotLabelFunction(arity: Int, private val `$id`: Int) : Lambda<Any?>(arity), (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = when (`$id`) {
        0 -> {
            when (val slot = item as Slot) {
                is BarSlot -> slot.id.kind
                GridSlot -> "row"
            }
        }

        else -> (item as GridDragState).kind
    }

    companion object {
        @JvmField
        val slotLabelSelector: SlotLabelFunction = SlotLabelFunction(1, 0)

        @JvmField
        val slotIdSelector: SlotLabelFunction = SlotLabelFunction(1, 1)
    }
}
