package app.boot

import com.fenvevia.qiangu.launcher.MainActivity

/** The shell around the desktop: its own overlays (status-bar cover, nav bar) come back on resume. */
object UserShell {
    fun refresh(activity: MainActivity) {
        BootCoordinator.ensureDesktopOverlays(activity)
    }
}
