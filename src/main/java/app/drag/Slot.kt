package app.drag

/** One row of the top hub: a bar holding one tile ([BarSlot]) or a grid row ([GridSlot]). */
sealed class Slot {
    /** The row's entry in the `top_hub_row_stack` pref. */
    abstract val storageKey: String
}

/** A row of four grid tiles. */
object GridSlot : Slot() {
    override val storageKey: String get() = "grid"

    override fun toString(): String = "Grid"
}
