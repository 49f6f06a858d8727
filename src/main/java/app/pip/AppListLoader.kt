/*
 * Builds the list of installed launchable apps offered for selection, keeping one `ResolveInfo`
 * per package name. `addIfEligible` is the only path into the result map: it skips the host app
 * and two fixed package names, and it keeps the first entry seen for each package. With
 * `excludeLauncher` true, every launchable app goes through that gate and the list is sorted by
 * label with a simplified-Chinese collator. Otherwise navigation apps are added first, then music
 * apps, then apps matching keywords, and that insertion order is returned. `mainHandler` lets
 * background callers post results back to the main thread.
 */
package app.pip

import android.content.Context
import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import app.launcher.nav.NavigationAppFinder
import app.launcher.task.NamedThreadFactory
import app.launcher.ui.AppListHelper
import app.music.LabelComparator
import app.music.MusicAppFinder
import java.text.Collator
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 加载可供选择的已安装应用列表。
 */
object AppListLoader {

    /** 主线程 Handler。 */
    val mainHandler = Handler(Looper.getMainLooper())

    /** 单线程执行器。 */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(18))

    /**
     * 拉取应用列表（阻塞，会查询 PackageManager）。
     *
     * @param context 上下文
     * @param excludeLauncher true 返回全部可启动应用并按名称排序；false 只返回导航、音乐应用
     *        以及包名或名称命中关键词的应用
     */
    fun loadLaunchableApps(context: Context, excludeLauncher: Boolean): List<ResolveInfo> {
        val resolveInfos = AppListHelper.queryLaunchableApps(context)
        // Insertion order is the returned order in the non-sorting branch, and because
        // `putIfAbsent` is used, a later duplicate of a package never replaces the first entry.
        val map = LinkedHashMap<String, ResolveInfo>()

        if (excludeLauncher) {
            for (info in resolveInfos) {
                addIfEligible(context, map, info)
            }
            val columnValues = map.values.toList()
            val packageManager = context.packageManager
            val collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE)
            return columnValues.sortedWith(
                LabelComparator(collator, packageManager, 4),
            )
        }

        // Navigation apps go in first, so a package found both here and by the music finder keeps
        // its navigation position.
        for (info in NavigationAppFinder.findNavigationApps(context)) {
            addIfEligible(context, map, info)
        }
        for (info in MusicAppFinder.findMusicApps(context)) {
            addIfEligible(context, map, info)
        }

        val packageManager = context.packageManager
        for (info in resolveInfos) {
            val activityInfo = info.activityInfo
            val packageName = activityInfo?.packageName ?: continue
            // Packages already taken from the navigation or music finders are skipped before their
            // label is loaded.
            if (map.containsKey(packageName)) continue

            // A failed label load becomes an empty string, so the label keyword check below is
            // skipped for that app.
            val label =
                runCatching { info.loadLabel(packageManager).toString() }.getOrDefault(
                    "",
                )

            // Only the package name is lowercased, not the package keywords, so only lowercase
            // entries in that list can ever match.
            val key = packageName.lowercase()

            // 包名命中关键词时直接加入
            val entries = MotionInjector.VEHICLE_SERVICE_EXCLUDE_KEYWORDS
            var matched = false

            for (keyword in entries) {
                if (key.contains(keyword)) {
                    matched = true
                    break
                }
            }

            // A package-name match adds the app and skips the label check.
            if (matched) {
                addIfEligible(context, map, info)
                continue
            }

            // 否则再看应用名称是否命中关键词
            if (!label.isBlank()) {
                val key2 = label.lowercase()
                val entries2 = MotionInjector.VEHICLE_SERVICE_EXCLUDE_LABELS

                for (keyword2 in entries2) {
                    // Both the label and the keyword are lowercased here, so label matching
                    // ignores case; the first matching keyword adds the app and ends the loop.
                    if (key2.contains(keyword2.lowercase())) {
                        addIfEligible(context, map, info)
                        break
                    }
                }
            }
        }

        // This branch returns the list unsorted, in the order the apps were added.
        val columnValues = map.values.toList()
        return columnValues
    }

    /**
     * Adds `resolveInfo` under its package name unless that name is null or blank, equals one of
     * two fixed names after trimming, or equals the host app's own package.
     */
    fun addIfEligible(
        context: Context,
        collection: LinkedHashMap<String, ResolveInfo>,
        resolveInfo: ResolveInfo,
    ) {
        val packageName = resolveInfo.activityInfo?.packageName ?: return
        if (!packageName.isBlank()) {
            val trimmed = packageName.trim()
            // The trimmed name is used only for this comparison. The untrimmed name is used for
            // the host check and as the map key.
            if (!trimmed.equals("__vehicle_multimedia__") &&
                !trimmed.equals("com.fenvevia.mediacenter")
            ) {
                if (!packageName.equals(context.packageName)) {
                    collection.putIfAbsent(packageName, resolveInfo)
                }
            }
        }
    }
}
