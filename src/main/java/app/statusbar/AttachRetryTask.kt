package app.statusbar

import app.boot.AppListOverlay
import app.boot.BootCoordinator
import app.solvivia.BuiltinRules
import app.solvivia.SolviViaEngine
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/**
 * Small jobs that callers post to a handler or executor, one per kind:
 * 1 the status-bar cover builds its row again with the current font; 2 the cover's delayed
 * attach; 3 the cover is rebuilt for a new screen density; 5 the driving-recorder state is asked
 * for ([DvrStatus]); 16 the automation rules take up their deferred prompts; 18 the app list
 * overlay, just shown, sets the system bars; 21 the desktop's overlays go back once the desktop
 * settled; 26 the nav bar window follows the orientation lock.
 */
class AttachRetryTask(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> StatusBarCover.cover?.rebuildCoverItems()
            2 -> LauncherNavBarAccessibilityService.instance?.let { StatusBarCover.attachCover(it, false) }
            3 -> LauncherNavBarAccessibilityService.instance?.let { StatusBarCover.attachCover(it, true) }
            5 -> DvrStatus.queryState()
            16 -> SolviViaEngine.appContext?.let { BuiltinRules.scheduleRefresh(it) }
            18 -> AppListOverlay.overlayState.updateSystemUi()
            21 -> LauncherNavBarAccessibilityService.instance?.let { BootCoordinator.ensureDesktopOverlays(it) }
            26 -> LauncherNavBarAccessibilityService.instance?.navOverlay?.refreshWindowOrientation()
        }
    }
}
