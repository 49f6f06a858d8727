package app.pip

import com.fenvevia.qiangu.launcher.MainActivity

/** Slot popup callbacks: kind 0 applies a new density, any other kind applies the popup's settings on dismiss. */
class SlotActivityAction(val activity: MainActivity, val slot: Slot, val kind: Int) : () -> Unit {
    override fun invoke() {
        val pane = NavBarController.panel.getPane(slot) ?: return
        if (kind == 0) pane.resizeDisplay() else pane.refresh()
    }
}
