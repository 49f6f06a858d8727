package app.boot

/**
 * A nav-bar overlay callback selected by [kind]:
 *   - 1: the user dragged the bar's items into a new order; visibility and slots follow it.
 */
class OverlayAction(val overlay: NavBarOverlay, val kind: Int) : () -> Unit {
    override fun invoke() {
        overlay.updateItemVisibility()
    }
}
