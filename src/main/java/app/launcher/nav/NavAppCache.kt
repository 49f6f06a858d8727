/*
 * Keeps the last resolved navigation-app snapshot and the time it was taken, plus one worker
 * thread on which refreshes run one at a time, in the order they were submitted.
 */
package app.launcher.nav

import android.content.Context
import app.launcher.ui.AppUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object NavAppCache {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * refreshSnapshot writes this on the worker thread and other threads read it, so it is marked
     * volatile.
     */
    @Volatile
    var cachedSnapshot: NavAppPickerSnapshot? = null

    @Volatile
    var snapshotTimeMs: Long = 0L

    fun getSnapshot(appContext: Context): NavAppPickerSnapshot? {
        val snapshot = cachedSnapshot ?: return null
        // A snapshot counts as fresh for under 45 s: if stored at t=100000, it is returned up to
        // t=144999 and gives null from t=145000.
        if (System.currentTimeMillis() - snapshotTimeMs < 45_000L) {
            return snapshot
        }
        return null
    }

    fun refreshSnapshot(appContext: Context): NavAppPickerSnapshot {
        val app = appContext.applicationContext
        val mapKeywords = NavigationAppFinder.mapKeywords
        val navigationAppSrcmaps = NavigationAppFinder.findNavigationApps(app)

        val snapshot = NavAppPickerSnapshot(apps = navigationAppSrcmaps)
        // The snapshot is stored before the icon prewarm, so readers already see the new list
        // while icons are still loading.
        this@NavAppCache.cachedSnapshot = snapshot
        this@NavAppCache.snapshotTimeMs = System.currentTimeMillis()
        // 预加载前 12 个图标
        val prewarmApps = navigationAppSrcmaps.take(12)
        for (info in prewarmApps) {
            AppUtils.loadAppIcon(app, info)
        }
        return snapshot
    }
}
