/*
 * A drag slot on the bar, keyed by a GridDragState; two slots are equal only when they hold the
 * very same state instance.
 */
package app.drag

class BarSlot(
    val id: GridDragState
) : Slot() {
    override val storageKey: String get() = "bar:" + id.kind

    override fun equals(other: Any?): Boolean = if (this === other) true else other is BarSlot && this.id === other.id

    override fun hashCode(): Int = this.id.hashCode()

    override fun toString(): String = "Bar(id=${this.id})"
}
