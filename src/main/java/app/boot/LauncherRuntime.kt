package app.boot

import android.os.Handler
import app.launcher.LauncherCache
import app.launcher.ui.AcTarget

/** The app list's load state as the overlay's filters see it. */
object LauncherRuntime {
    val mainHandler: Handler get() = AppListOverlay.mainHandler

    /** The last app-list snapshot; null makes the next load query the system afresh. */
    var cachedState: AcTarget?
        get() = LauncherCache.cachedApps
        set(value) { LauncherCache.cachedApps = value }

    /** Whether the shown list is current; false makes the next open reload it. */
    var loaded: Boolean
        get() = !AppListOverlay.needsRefresh
        set(value) { AppListOverlay.needsRefresh = !value }

    /** Reloads the overlay's app list. */
    fun refresh() = AppListOverlay.reloadAppList()
}
