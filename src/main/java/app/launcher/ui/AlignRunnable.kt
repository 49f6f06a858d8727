/*
 * Runs one of two deferred dock updates chosen by kind, and each is skipped unless the owner's
 * activity is alive and resumed. Kind 0 scrolls the dock to the given alignment. Any other kind
 * rebuilds and resizes the shortcut bar, then posts a follow-up task onto the dock cards view.
 */
package app.launcher.ui

import android.view.View
import app.dock.DockAlignment
import app.localmusic.LauncherTask2

final class AlignRunnable(
    private val owner: DesktopAppearanceController,
    private val align: DockAlignment,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                if (owner.activity.isAlive() && owner.activity.isResumed) {
                    owner.scrollDockToAlignment(align)
                }
                return
            }
            else -> {
                val activity = owner.activity
                if (activity.isAlive() && activity.isResumed) {
                    // The controller is fetched through the provider once for each call, and
                    // shortcuts are populated before the resize runs.
                    val shortcutBar = owner.shortcutBarProvider
                    (shortcutBar.invoke() as ShortcutBarController).populateShortcuts(true)
                    (shortcutBar.invoke() as ShortcutBarController).resizeToContent()
                    if (activity.isResumed) {
                        val dockCards: View = activity.binding.svDockCards
                        // post queues the task on the view's message queue, so it runs after this
                        // method and the shortcut changes above have finished.
                        dockCards.post(LauncherTask2(owner, align, dockCards, 5))
                    }
                }
                return
            }
        }
    }
}
