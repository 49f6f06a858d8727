package app.launcher.ui

import android.view.View

/**
 * Scroll listener of the desktop dock cards: a horizontal scroll ends an unfinished card drag,
 * whose ghost would otherwise stay where the cards were.
 */
class DockScrollListener(val controller: DesktopAppearanceController) : View.OnScrollChangeListener {

    override fun onScrollChange(view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (scrollX == oldScrollX) return
        val drag = controller.dockReorderController ?: return
        if (drag.ghostView != null && !drag.settled) {
            controller.cancelDockDrag()
        }
    }
}
