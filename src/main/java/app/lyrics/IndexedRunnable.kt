package app.lyrics

import app.boot.LauncherHelper
import app.launcher.nav.DelayedNavTask
import app.launcher.nav.NavBarController
import app.launcher.nav.NavBarProbe
import app.launcher.nav.NavigationHelper
import app.statusbar.StatusBarCover

/**
 * A main-thread step picked by [index]:
 * 4 redraws the lyric line (posted on the lyric handler while the lyric engine is active);
 * 14 loads the app list into the nav-hide popup that was just shown;
 * 15 refreshes the status bar cover; 16 refreshes the nav bar;
 * 17 is the pending nav-bar probe: it hands the check to the confirm task;
 * 19 follows an immediate probe that changed the custom nav.
 */
class IndexedRunnable(private val index: Int) : Runnable {
    override fun run() {
        when (index) {
            4 -> {
                if (LyricController.active.get()) {
                    LyricController.updateLyricLine(true)
                }
            }
            14 -> {
                val context = NavigationHelper.popupHelper.appContext ?: return
                NavigationHelper.refreshIfReady(context)
            }
            15 -> StatusBarCover.refresh()
            16 -> LauncherHelper.refreshNavBar()
            17 -> {
                // The probe has run, so a new request queues a new one.
                NavBarProbe.pendingRunnable = null
                val service = NavBarProbe.probeService ?: return
                NavBarProbe.cancelPendingShow()
                val task = DelayedNavTask(service, 0)
                NavBarProbe.pendingShowTask = task
                NavBarProbe.probeHandler.post(task)
            }
            19 -> {
                val service = NavBarProbe.probeService ?: return
                NavBarController.onWindowChanged(service)
            }
        }
    }
}
