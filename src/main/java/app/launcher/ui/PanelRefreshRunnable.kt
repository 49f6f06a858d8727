/*
 * Runs deferred shortcut-bar work chosen by kind: scroll the bar back to the start, force a
 * relayout and redraw, or repopulate the shortcuts. Each branch checks that the activity is ready
 * before touching its views.
 */
package app.launcher.ui

class PanelRefreshRunnable(private val controller: ShortcutBarController, private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val a = controller.activity
                if (a.isReady()) a.binding.shortcutScroll.scrollTo(0, 0)
            }
            1 -> {
                val a = controller.activity
                if (a.isReady()) {
                    a.binding.shortcutRecycler.requestLayout()
                    a.binding.shortcutBar.invalidate()
                }
            }
            else -> {
                val m = controller
                if (m.activity.isReady()) m.populateShortcuts(false)
            }
        }
    }
}
