/*
 * Collects installed apps that look like map or navigation apps, judged only by package name.
 * Candidates come from four sources in turn: activities in the APP_MAPS category, handlers of a
 * geo: URI, launchable apps from AppListHelper, and launcher activities of the fixed mapPackages.
 * Each candidate goes through addIfNavApp, which keeps the first activity per package whose
 * lowercased name contains a mapKeywords entry. Results are sorted with LabelComparator over a
 * Simplified Chinese Collator, then reordered so names matching a shorter keyword list come first.
 */
package app.launcher.nav

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import app.launcher.ui.AppListHelper
import app.music.LabelComparator
import java.text.Collator
import java.util.Locale

object NavigationAppFinder {
    /**
     * Substrings matched against the lowercased package name, so each entry is written in
     * lowercase.
     */
    @JvmField
    val mapKeywords =
        listOf(
            "byd.automap",
            "byd.naviauto",
            "byd.launchermap",
            "autonavi.",
            "baidu.baidumap",
            "baidu.mapauto",
            "baidu.naviauto",
            "tencent.wecarnavi",
            "tencent.map",
            "google.android.apps.maps",
            "waze",
            "sogou.map",
            "navinfo",
            "here.app.maps",
            "maps.android",
        )

    /**
     * These packages are queried directly, but their activities still pass through addIfNavApp, so
     * each must also contain a mapKeywords entry to be kept.
     */
    @JvmField
    val mapPackages =
        listOf(
            "com.autonavi.amapauto",
            "com.autonavi.amapautp",
            "com.autonavi.minimap",
            "com.baidu.mapauto",
            "com.baidu.BaiduMap",
            "com.baidu.naviauto",
            "com.fenvevia.automap",
            "com.fenvevia.naviauto",
            "com.fenvevia.launchermap",
            "com.tencent.wecarnavi",
        )

    fun findNavigationApps(context: Context): ArrayList<ResolveInfo> {
        val app = context.applicationContext
        val pm = app.packageManager
        val selfPkg = app.packageName
        val seenPackages = LinkedHashSet<String>()
        val results = ArrayList<ResolveInfo>()

        // A failing PackageManager query yields an empty list, so the remaining sources still run.
        val mapsActivities = runCatching {
            pm.queryIntentActivities(Intent("android.intent.action.MAIN").addCategory("android.intent.category.APP_MAPS"), 0)
        }.getOrDefault(emptyList())
        for (info in mapsActivities) {
            addIfNavApp(selfPkg, seenPackages, results, info)
        }
        val geoActivities = runCatching {
            // Any activity that can view a geo: URI is a candidate; the coordinates only make the
            // URI well formed.
            pm.queryIntentActivities(Intent("android.intent.action.VIEW", Uri.parse("geo:0,0")), 0)
        }.getOrDefault(emptyList())
        for (info in geoActivities) {
            addIfNavApp(selfPkg, seenPackages, results, info)
        }
        for (info in AppListHelper.queryLaunchableApps(app)) {
            addIfNavApp(selfPkg, seenPackages, results, info)
        }

        for (pkg in mapPackages) {
            // Packages already collected, or the launcher itself, are not queried again.
            if (pkg != selfPkg && !seenPackages.contains(pkg)) {
                val launcherActivities = runCatching {
                    val mainIntent = Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER")
                    mainIntent.setPackage(pkg)
                    pm.queryIntentActivities(mainIntent, 0)
                }.getOrDefault(emptyList())
                for (info in launcherActivities) {
                    addIfNavApp(selfPkg, seenPackages, results, info)
                }
            }
        }

        // Sorting happens before the split, and the split keeps the sorted order within each
        // group.
        val collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE)
        results.sortWith(LabelComparator(collator, pm, 3))

        val navApps = ArrayList<ResolveInfo>()
        val otherApps = ArrayList<ResolveInfo>()
        for (info in results) {
            val pkg = info.activityInfo.packageName.lowercase()
            // Only these substrings mark a dedicated navigation app. Other apps accepted by
            // mapKeywords go into the second group.
            if (pkg.contains("autonavi", false) ||
                pkg.contains("byd.automap", false) ||
                pkg.contains("byd.naviauto", false) ||
                pkg.contains("byd.launchermap", false) ||
                pkg.contains("baidu.mapauto", false) ||
                pkg.contains("baidu.naviauto", false) ||
                pkg.contains("baidu.baidumap", false) ||
                pkg.contains("wecarnavi", false)
            ) {
                navApps.add(info)
            } else {
                otherApps.add(info)
            }
        }

        // Dedicated navigation apps first, then the others
        val combined = ArrayList<ResolveInfo>(navApps.size + otherApps.size)
        combined.addAll(navApps)
        combined.addAll(otherApps)
        return combined
    }

    fun addIfNavApp(
        selfPkg: String,
        seenPackages: LinkedHashSet<String>,
        results: ArrayList<ResolveInfo>,
        info: ResolveInfo,
    ) {
        val pkg = info.activityInfo.packageName
        if (pkg == selfPkg) return
        val pkgLower = pkg.lowercase()
        if (mapKeywords.any { pkgLower.contains(it, false) }) {
            // LinkedHashSet.add returns false for a package already seen, so only the first
            // activity per package is kept. Source order therefore decides which activity
            // represents the package.
            if (seenPackages.add(pkg)) {
                results.add(info)
            }
        }
    }
}
