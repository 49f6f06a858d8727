package app.boot

import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import app.launcher.LauncherCache
import app.launcher.ui.AcTarget

/** The launcher's cached app list, as the package-change receiver resets it. */
object AppRegistry {
    @JvmField val handler = Handler(Looper.getMainLooper())

    /** Set once the app list was loaded since the last package change. */
    @Volatile @JvmField var loaded = false

    /** The apps of the last load, shared with [LauncherCache]. */
    var cachedApps: AcTarget?
        get() = LauncherCache.cachedApps
        set(value) { LauncherCache.cachedApps = value }

    /**
     * The launchable activities queried last. Taking it marks the query as stale, so the next
     * query asks the package manager again.
     */
    fun appCache(): MutableList<ResolveInfo> {
        LauncherCache.cachedListTime = 0
        return LauncherCache.cachedList ?: ArrayList()
    }
}
