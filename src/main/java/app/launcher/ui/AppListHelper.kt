/*
 * Builds and caches the launcher's sorted list of launchable apps. loadEntries returns a snapshot
 * younger than 45 seconds if there is one. Otherwise it, like reloadEntries, queries MAIN/LAUNCHER
 * activities (cached for the same span), keeps one activity per package, splits user apps from
 * system apps, sorts each group by label and prewarms icons for the head of the list. The resolve
 * list, label map, AppUtils snapshot and icon cache are plain shared fields, and clearCache drops
 * all of them together.
 */
package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import app.boot.PermissionUtil
import app.dock.pip.ActionDispatcher
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppListHelper {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** App-list loads run here, one at a time, on the thread that owns the caches below. */
    val loadExecutor: ExecutorService get() = executor
    /**
     * Lifetime of cachedApps; getCachedEntries checks the snapshot against the same 45-second
     * span, written there as a literal.
     */
    private const val APPS_CACHE_TTL_MS = 45_000L
    var cachedApps: ArrayList<ResolveInfo>? = null
    var cachedAt = 0L

    /** The next list query reads the launchable apps afresh. */
    fun reload() = clearCache()

    /**
     * Resetting cachedAt to 0 makes any current time exceed the TTL, and the snapshot, labels,
     * aliases and icons are dropped too, so the next loadEntries rebuilds everything.
     */
    fun clearCache() {
        cachedApps = null
        cachedAt = 0L
        labelCache.clear()
        AppUtils.iconCache?.evictAll()
        AppUtils.cachedSnapshot = null
        AppUtils.cachedSnapshotAt = 0L
    }

    @JvmStatic
    fun getCachedEntries(context: Context): app.launcher.ui.AppListSnapshot? {
        // The context is not used; freshness depends only on when the snapshot was stored.
        // Example: stored at 100_000 ms and read at 140_000 ms gives 40_000, which is under
        // 45_000, so the snapshot is returned.
        val cached = AppUtils.cachedSnapshot ?: return null
        val cachedFor = System.currentTimeMillis() - AppUtils.cachedSnapshotAt
        return if (cachedFor < 45_000L) cached else null
    }

    @JvmStatic
    fun loadEntries(context: Context): AppListSnapshot {
        val now = System.currentTimeMillis()
        getCachedEntries(context)?.let { return it }
        // On a snapshot miss the resolve list can still come from cachedApps if it is under 45
        // seconds old.
        val launchable = queryLaunchableApps(context, now, APPS_CACHE_TTL_MS)
        val entries = buildAppEntries(context, distinctByPackage(launchable))
        val snapshot = AppListSnapshot(entries)
        AppUtils.cachedSnapshot = snapshot
        AppUtils.cachedSnapshotAt = System.currentTimeMillis()
        restoreEntryIcons(24, entries, context)
        return snapshot
    }

    @JvmStatic
    fun reloadEntries(context: Context): AppListSnapshot {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val launchable = queryLaunchableApps(app, now, APPS_CACHE_TTL_MS)
        val entries = buildAppEntries(app, distinctByPackage(launchable))
        val snapshot = AppListSnapshot(entries)
        AppUtils.cachedSnapshot = snapshot
        AppUtils.cachedSnapshotAt = System.currentTimeMillis()
        restoreEntryIcons(36, entries, app)
        return snapshot
    }

    fun queryLaunchableApps(context: Context): List<ResolveInfo> {
        return queryLaunchableApps(context, System.currentTimeMillis(), APPS_CACHE_TTL_MS)
    }

    @JvmStatic
    /** 查询 MAIN+LAUNCHER 可启动应用（非本包），并带 TTL 缓存。 */
    fun queryLaunchableApps(context: Context, now: Long, cacheTtlMs: Long): List<ResolveInfo> {
        val cached = cachedApps
        // Example: cachedAt 10_000, now 50_000 and TTL 45_000 give 40_000, which is a hit. The now
        // passed in by the caller is also what gets stored, so an old now makes the next window
        // end sooner.
        if (cached != null && now - cachedAt < cacheTtlMs) return cached
        val pm = context.applicationContext.packageManager
        val intent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        val apps = pm.queryIntentActivities(intent, 0)
            .filterTo(ArrayList()) { it.activityInfo.packageName != context.packageName }
        cachedApps = apps
        cachedAt = now
        return apps
    }

    // 纯构建：主流程与懒刷新共用，保证排序一致。
    fun buildAppEntries(context: Context, apps: ArrayList<ResolveInfo>): List<AppListEntry> {
        val userApps = ArrayList<ResolveInfo>()
        val systemApps = ArrayList<ResolveInfo>()
        for (resolveInfo in apps) {
            val isSystem = (resolveInfo.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            if (isSystem) {
                systemApps.add(resolveInfo)
            } else {
                userApps.add(resolveInfo)
            }
        }

        val locale = Locale.getDefault()
        val collator = if (locale.language == Locale.CHINESE.language) {
            collatorHolder.value
        } else {
            Collator.getInstance(locale)
        }
        val dispatcher = ActionDispatcher(context, 2)
        userApps.sortWith(AppLabelComparator(collator, dispatcher, 0))
        systemApps.sortWith(AppLabelComparator(collator, dispatcher, 1))

        // Resulting order: GearResult when findGearResult returns non-null, then user apps, then
        // AcCommands followed by the system apps; AcCommands is left out when there are no system
        // apps.
        return buildList<AppListEntry> {
            if (PermissionUtil.findGearResult(context) != null) {
                add(GearResult)
            }
            for (resolveInfo in userApps) {
                add(AppEntry(resolveInfo, getLabel(context, resolveInfo)))
            }
            if (systemApps.isNotEmpty()) {
                add(AcCommands)
                for (resolveInfo in systemApps) {
                    add(AppEntry(resolveInfo, getLabel(context, resolveInfo)))
                }
            }
        }
    }

    /** 同包多组件只保留首个，不修改源列表。 */
    fun distinctByPackage(apps: List<ResolveInfo>): ArrayList<ResolveInfo> {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<ResolveInfo>(apps.size)
        // Set.add returns false for a package already seen, so of two launcher activities in one
        // package only the earlier one in list order survives.
        for (ri in apps) if (seen.add(ri.activityInfo.packageName)) out.add(ri)
        return out
    }

    // 中文环境下使用的 Collator，首次使用时创建。
    val collatorHolder: Lazy<Collator> = lazy { Collator.getInstance() }

    val labelCache = HashMap<String, String>(256)

    /**
     * An alias takes precedence over the package manager label, and whichever is found stays
     * cached in the map, so a changed alias or label shows only after clearCache.
     */
    fun getLabel(context: Context, ri: ResolveInfo): String = labelCache.getOrPut(
        // 以“包名/Activity 类名”作为缓存键。
        "${ri.activityInfo.packageName}/${ri.activityInfo.name}"
    ) {
        AppListController.aliasOf(context, ri.activityInfo.packageName)
            ?: ri.loadLabel(context.applicationContext.packageManager).toString()
    }

    /** 按去空格后的包名登记，空包名或与 excludedPackage 相同时跳过，已有的不覆盖。 */
    @JvmStatic
    fun putIfNewPackage(excludedPackage: String?, target: LinkedHashMap<String, ResolveInfo>, info: ResolveInfo?) {
        if (info == null) return
        // A missing activityInfo or a name of only spaces becomes empty and is skipped; the map
        // key is trimmed, but the stored ResolveInfo is unchanged.
        val packageName = info.activityInfo?.packageName?.trim() ?: ""
        if (packageName.isEmpty() || packageName == excludedPackage) return
        target.putIfAbsent(packageName, info)
    }

    /** 为前 limit 个条目预加载图标；分隔项不计数。 */
    fun restoreEntryIcons(limit: Int, entries: List<AppListEntry>, context: Context) {
        // GearResult counts toward the limit though no icon is prewarmed for it: with limit 24 and
        // a list starting with GearResult, only 23 app icons are prewarmed.
        var restored = 0
        for (entry in entries) {
            when (entry) {
                is AppEntry -> { AppUtils.prewarmIcon(context, entry.info); restored++ }
                GearResult -> restored++
                AcCommands -> { /* separator; skip */ }
            }
            if (restored >= limit) break
        }
    }
}
