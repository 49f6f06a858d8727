package app.pip

/** Slot popup callbacks: kind 0 closes the pane's app, any other kind refreshes the pane after the popup. */
class SlotAction(val slot: Slot, val kind: Int) : () -> Unit {
    override fun invoke() {
        val pane = NavBarController.panel.getPane(slot) ?: return
        if (kind == 0) pane.reset() else pane.refresh()
    }
}
