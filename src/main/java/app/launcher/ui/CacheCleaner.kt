/*
 * Clears several process-wide caches in one static call. It evicts the icon cache when one exists
 * and clears the app-list helper. It also nulls each cached snapshot in LauncherCache, NavAppCache
 * and MusicAppLoader and zeroes its timestamp. An instance only keeps the application context.
 */
package app.launcher.ui

import android.content.Context
import app.launcher.LauncherCache
import app.launcher.nav.NavAppCache
import app.music.MusicAppLoader

class CacheCleaner(context: Context) {
    val appContext: Context = context.applicationContext

    companion object {
        @JvmStatic
        fun clearAllCaches() {
            val cache = AppUtils.iconCache
            if (cache != null) {
                cache.evictAll()
            }
            AppListHelper.clearCache()
            LauncherCache.cachedList = null
            LauncherCache.cachedListTime = 0L
            LauncherCache.cachedApps = null
            LauncherCache.cachedAtMillis = 0L
            NavAppCache.cachedSnapshot = null
            NavAppCache.snapshotTimeMs = 0L
            MusicAppLoader.cachedSnapshot = null
            MusicAppLoader.cachedAt = 0L
        }
    }
}

typealias AppRepository = CacheCleaner
