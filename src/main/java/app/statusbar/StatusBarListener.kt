package app.statusbar

import app.boot.NavBarOverlay
import app.boot.SystemBarType
import app.boot.SystemBarVisibility

/**
 * Runs after the user put a system bar into or out of hide mode ([SystemBarVisibility]). Kind 0:
 * the status-bar cover [target] builds its row again; kind 1: the nav bar overlay [target] enters
 * its edit mode while the nav bar is hidden and leaves it otherwise.
 */
class StatusBarListener(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as StatusBarCover2).rebuildCoverItems()
            else -> (target as NavBarOverlay).reorderController
                ?.setEditMode(SystemBarVisibility.isHidden(SystemBarType.NAV_BAR))
        }
    }
}
