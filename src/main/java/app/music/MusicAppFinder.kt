/*
 * Builds the sorted list of music apps for the picker. Candidates come in order from the
 * registry's priority packages, from activities in the APP_MUSIC category, and from launchable
 * apps whose package name or label matches a keyword. Each one goes through addIfEligible, which
 * drops this app and blank names and keeps only the first entry per package. Two pseudo-entries
 * are then added with stub ResolveInfo objects, and the values are sorted with a comparator that
 * uses a Simplified Chinese collator. Package manager errors during lookup are swallowed, so a
 * failing source adds nothing.
 */
package app.music

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import app.launcher.ui.AppListHelper
import java.text.Collator
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale

object MusicAppFinder {
    @JvmField
    val musicPackageKeywords: List<String>

    @JvmField
    val musicLabelKeywords: List<String>

    /**
     * Null, empty or whitespace-only text is never a music label; otherwise the text is lowercased
     * and matched by substring, e.g. "My Spotify Lite" matches "spotify".
     */
    @JvmStatic
    fun isMusicLabel(text: CharSequence?): Boolean {
        val lower = text?.toString()?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        if (lower.isEmpty()) {
            return false
        }

        for (keyword in musicLabelKeywords) {
            // A case-sensitive match is enough because the text is already lowercased and every
            // keyword is lowercase.
            if (lower.contains(keyword, false)) {
                return true
            }
        }

        return false
    }

    /**
     * The match is by substring, so it is broad: "com.example.musicbox" matches "music".
     */
    @JvmStatic
    fun isMusicPackage(packageName: String): Boolean {
        val lower = packageName.lowercase(Locale.ROOT)
        for (keyword in musicPackageKeywords) {
            if (lower.contains(keyword, false)) {
                return true
            }
        }

        return false
    }

    @JvmStatic
    fun findMusicApps(context: Context): List<ResolveInfo> {
        val appContext = context.applicationContext
        val pm = appContext.packageManager
        val selfPkg = appContext.packageName
        // Keyed by package name, so each package appears at most once whichever source found it.
        val dedup = LinkedHashMap<String, ResolveInfo>()
        val seenPkgs = LinkedHashSet<String>()
        var priorityResults: List<ResolveInfo> = emptyList()

        for (priorityPkg in MusicAppRegistry.priorityPackages) {
            // This package is resolved through its launch intent; if it is not installed the
            // intent is null and it is skipped.
            if (priorityPkg == "cn.kuwo.kwmusiccar") {
                val launchIntent = pm.getLaunchIntentForPackage(priorityPkg)
                if (launchIntent != null) {
                    try {
                        val ri = pm.resolveActivity(launchIntent, 0)
                        if (ri != null) {
                            addIfEligible(selfPkg, appContext, seenPkgs, dedup, ri)
                        }
                    } catch (ignored: Throwable) {
                    }
                }
            } else if (priorityPkg == "cn.kuwo.kwmusiccarf") {
                // This entry is expanded to every installed package whose name starts with
                // "cn.kuwo.kwmusiccarf", e.g. "cn.kuwo.kwmusiccarf.x"; a null package list counts
                // as empty.
                val packages = pm.getInstalledPackages(0) ?: emptyList()
                val list = ArrayList<String?>()
                for (element in packages) {
                    list.add(element.packageName)
                }

                val kwfPkgs = ArrayList<String>()
                for (pn in list) {
                    if (pn != null && !pn.isBlank()) {
                        if (!pn.isBlank() && (pn == "cn.kuwo.kwmusiccar" || pn.startsWith("cn.kuwo.kwmusiccar."))) {
                            // The plain kwmusiccar package and its sub-packages are not part of this entry.
                        } else if (pn.startsWith("cn.kuwo.kwmusiccarf")) {
                            kwfPkgs.add(pn)
                        }
                    }
                }

                for (pkgName in kwfPkgs) {
                    val intent = pm.getLaunchIntentForPackage(pkgName)
                    if (intent != null) {
                        try {
                            val r = pm.resolveActivity(intent, 0)
                            if (r != null) {
                                addIfEligible(selfPkg, appContext, seenPkgs, dedup, r)
                            }
                        } catch (ignored: Throwable) {
                        }
                    }
                }
            } else {
                val intent = pm.getLaunchIntentForPackage(priorityPkg)
                if (intent != null) {
                    try {
                        val r = pm.resolveActivity(intent, 0)
                        if (r != null) {
                            addIfEligible(selfPkg, appContext, seenPkgs, dedup, r)
                        }
                    } catch (ignored: Throwable) {
                    }
                }
            }
        }

        try {
            val musicIntent = Intent("android.intent.action.MAIN").addCategory(
                "android.intent.category.APP_MUSIC"
            )
            // If the query throws, priorityResults stays empty and this source adds nothing.
            priorityResults = pm.queryIntentActivities(musicIntent, 0)
        } catch (t: Throwable) {
        }

        for (ri in priorityResults) {
            seenPkgs.add(ri.activityInfo.packageName)
            addIfEligible(selfPkg, appContext, seenPkgs, dedup, ri)
        }

        // A launchable app qualifies if any one of the registry, the package keywords or the label
        // keywords accepts it.
        for (ri in AppListHelper.queryLaunchableApps(appContext)) {
            val packageName = ri.activityInfo.packageName
            if (MusicAppRegistry.isKnownMusicApp(packageName)
                || isMusicPackage(packageName)
                || isMusicLabel(ri.loadLabel(pm))
            ) {
                addIfEligible(selfPkg, appContext, seenPkgs, dedup, ri)
            }
        }

        // Plain assignment adds both pseudo-entries every time and replaces any resolved entry
        // under the same key.
        dedup["__builtin_local_music__"] = createBuiltinInfo("__builtin_local_music__")
        dedup["__vehicle_multimedia__"] = createBuiltinInfo("__vehicle_multimedia__")

        // The final order comes only from the comparator, not from the order in which entries were
        // found.
        val collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE)
        return dedup.values.sortedWith(
            MusicAppComparator(MusicAppPriorityComparator(), collator, appContext, pm)
        )
    }

    /**
     * Adds ri under its package name unless it is this app or blank; putIfAbsent means an earlier
     * source always wins over a later one for the same package.
     */
    @JvmStatic
    fun addIfEligible(
        selfPkg: String,
        appContext: Context,
        seenPkgs: LinkedHashSet<String>,
        dedup: LinkedHashMap<String, ResolveInfo>,
        ri: ResolveInfo
    ) {
        val pkgName = ri.activityInfo.packageName
        if (pkgName == selfPkg) return
        if (pkgName.isBlank()) return
        val text = pkgName.trim()

        // Built-in entries and this app's own package are always kept; anything else has to be
        // the vehicle media center or launchable.
        val eligible = if (text == "__builtin_local_music__") {
            true
        } else if (text.isEmpty() || text != appContext.applicationContext.packageName) {
            text == "__vehicle_multimedia__"
                || text == "com.fenvevia.mediacenter"
                || appContext.applicationContext.packageManager.getLaunchIntentForPackage(pkgName) != null
        } else {
            true
        }

        if (!eligible) return
        dedup.putIfAbsent(pkgName, ri)
    }

    /**
     * Makes a placeholder ResolveInfo whose package is the token and whose activity name is the
     * token plus ".Stub", e.g. "__vehicle_multimedia__.Stub"; no label or icon is set on it.
     */
    @JvmStatic
    fun createBuiltinInfo(token: String): ResolveInfo {
        val info = ResolveInfo()
        val ai = ActivityInfo()
        ai.packageName = token
        ai.name = token + ".Stub"
        val appInfo = ApplicationInfo()
        appInfo.packageName = token
        ai.applicationInfo = appInfo
        ai.enabled = true
        info.activityInfo = ai
        return info
    }

    init {
        // Every keyword is lowercase so it can match text that has been lowercased.
        musicPackageKeywords = listOf(
            "music",
            "audioplayer",
            "audio.player",
            "mediaplayer",
            "poweramp",
            "maxmpz",
            "spotify",
            "netease",
            "kugou",
            "qqmusic",
            "kuwo",
            "kwmusic",
            "luna.music",
            "qishui",
            "sony.music",
            "google.android.apps.youtube.music",
            "apple.android.music"
        )
        musicLabelKeywords = listOf(
            "汽水",
            "酷狗",
            "酷我",
            "网易云",
            "qq音乐",
            "qq 音乐",
            "spotify",
            "poweramp",
            "apple music",
            "musicfree",
            "salt player"
        )
    }
}
