/*
 * Holds the launchable apps of other packages in two timed caches that expire after CACHE_TTL:
 * queryLaunchableActivities keeps the raw PackageManager result in cachedList, while getOrLoad and
 * reload wrap a copy deduplicated by package in an AcTarget stored in cachedApps with
 * cachedAtMillis. getOrLoad returns cachedApps while it is fresh and rebuilds it otherwise,
 * whereas reload always rebuilds it. Both then pass the leading entries to DialogHelper.cacheIcon.
 */
package app.launcher

import app.launcher.ui.AcTarget
import app.launcher.ui.DialogHelper
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object LauncherCache {
    /**
     * Both caches use this age limit; an entry stored at 1 000 ms is still returned at 45 999 ms
     * but not at 46 000 ms.
     */
    private const val CACHE_TTL = 45L * 1000

    @Volatile
    var cachedApps: AcTarget? = null

    @Volatile
    var cachedAtMillis = 0L

    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** The executor that loads the app list; callers know it by this name. */
    val loadExecutor: ExecutorService
        get() = executor

    var cachedList: ArrayList<ResolveInfo>? = null
    var cachedListTime: Long = 0

    /**
     * Keeps the first ResolveInfo for each package and preserves order, so [a/Main, a/Settings,
     * b/Main] becomes [a/Main, b/Main]. Results go into a new list, so the shared cachedList is
     * left unchanged.
     */
    fun dedupeByPackage(list: List<ResolveInfo>): ArrayList<ResolveInfo> {
        val seen = LinkedHashSet<String>()
        val result = ArrayList<ResolveInfo>(list.size)
        for (item in list) {
            if (seen.add(item.activityInfo.packageName)) {
                result.add(item)
            }
        }
        return result
    }

    fun getCached(context: Context): AcTarget? {
        val cached = cachedApps ?: return null
        if (System.currentTimeMillis() - cachedAtMillis < CACHE_TTL) {
            return cached
        }
        return null
    }

    fun getOrLoad(context: Context): AcTarget {
        val appContext = context.applicationContext
        val cached = getCached(appContext)
        if (cached != null) {
            return cached
        }
        // On a miss, the raw list may still come from cachedList if it is younger than CACHE_TTL.
        val list = dedupeByPackage(queryLaunchableActivities(appContext, System.currentTimeMillis()))
        val apps = AcTarget(list)
        cachedApps = apps
        cachedAtMillis = System.currentTimeMillis()
        list.take(24).forEach { info ->
            DialogHelper.cacheIcon(appContext, info)
        }
        return apps
    }

    // Launcher activities of all apps except this one, cached for CACHE_TTL
    fun queryLaunchableActivities(context: Context, now: Long): List<ResolveInfo> {
        val cached = cachedList
        if (cached != null && now - cachedListTime < CACHE_TTL) {
            return cached
        }
        val appContext = context.applicationContext
        val pm = appContext.packageManager
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val all = pm.queryIntentActivities(intent, 0)
        val launchable = ArrayList<ResolveInfo>()
        for (info in all) {
            // Matching against the caller's package name leaves this app's own launcher activities
            // out.
            if (info.activityInfo.packageName == context.packageName) continue
            launchable.add(info)
        }
        cachedList = launchable
        cachedListTime = now
        return launchable
    }

    /**
     * Always builds a new AcTarget and resets its timestamp, but within CACHE_TTL the activity
     * list still comes from cachedList.
     */
    fun reload(context: Context): AcTarget {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        val list = dedupeByPackage(queryLaunchableActivities(appContext, now))
        val apps = AcTarget(list)
        cachedApps = apps
        cachedAtMillis = System.currentTimeMillis()
        list.take(12).forEach { DialogHelper.cacheIcon(appContext, it) }
        return apps
    }
}
