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
            val cache = IconCache.cache
            if (cache != null) {
                cache.evictAll()
            }
            CacheManager.clearCache()
            LauncherCache.cachedList = null
            LauncherCache.cachedListTime = 0L
            LauncherCache.cachedApps = null
            LauncherCache.cachedAtMillis = 0L
            NavAppCache.snapshot = null
            NavAppCache.snapshotTime = 0L
            MusicAppLoader.cachedSnapshot = null
            MusicAppLoader.cachedAt = 0L
        }
    }
}

typealias AppRepository = CacheCleaner
