/*
 * Maps a media package name to a BlurTask by trying three checks in turn: fixed package-name token
 * rules, the installed app's label from PackageManager, and whether the package has an
 * AutoSdkClient service, which counts as Kuwo. If all three fail, detect takes a candidate from
 * resolvePackage and runs the same checks on it. Each package's label is looked up once and kept
 * in the shared labelCache. A package that nothing matches yields BlurTask.Unknown.
 */
package app.lyrics

import android.content.Context
import app.music.AppLabelFormatter
import app.music.AutoSdkClient
import app.music.MusicAppRegistry
import app.music.MusicAppResolver
import app.music.DoorState
import app.music.MusicPlaybackState
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object MusicAppDetector {
    /**
     * Keys are the raw package names, so names that differ only in case get separate entries. A
     * failed lookup stores an empty string, so that package's label is never fetched again.
     */
    val labelCache = ConcurrentHashMap<String, String>()

    fun detect(context: Context?, packageName: String?): BlurTask {
        val byPackageName = detectByPackageName(packageName)
        if (byPackageName != null) return byPackageName

        val byAppLabel = detectByAppLabel(context, packageName)
        if (byAppLabel != null) return byAppLabel

        if (context != null && !packageName.isNullOrBlank() && AutoSdkClient.hasAutoSdkService(context, packageName)) {
            return BlurTask.Kuwo
        }

        // Without a context no candidate can be resolved, so detection ends as Unknown.
        val resolvedCandidate = resolvePackage(context ?: return BlurTask.Unknown)
        // The candidate is used only when no package was given or when it names the same package,
        // ignoring case. A different candidate is skipped and the result stays Unknown.
        if (!resolvedCandidate.isNullOrBlank() && (packageName.isNullOrBlank() || resolvedCandidate.equals(packageName, ignoreCase = true))) {
            detectByPackageName(resolvedCandidate)?.let { return it }
            detectByAppLabel(context, resolvedCandidate)?.let { return it }
            if (!resolvedCandidate.isBlank() && AutoSdkClient.hasAutoSdkService(context, resolvedCandidate)) {
                return BlurTask.Kuwo
            }
        }
        return BlurTask.Unknown
    }

    fun detectByPackageName(packageName: String?): BlurTask? {
        if (packageName.isNullOrBlank()) return null

        // The rules run in order and the first match wins, so a name that fits several token
        // groups gets the earliest group's result.
        val lowerCaseRoot = packageName.lowercase(Locale.ROOT)
        if (lowerCaseRoot == "com.shaiban.audioplayer.mplayer" || lowerCaseRoot.startsWith("com.shaiban.audioplayer.mplayer.")) {
            return BlurTask.Kuwo
        }
        if (MusicAppRegistry.isKuwoPackage(packageName) || DoorState.matchesPackage(packageName)) {
            return BlurTask.Kuwo
        }
        if (lowerCaseRoot.startsWith("com.luna.music") ||
            lowerCaseRoot.startsWith("com.qishui.music") ||
            lowerCaseRoot.contains("luna.music") ||
            lowerCaseRoot.contains("qishui") ||
            lowerCaseRoot.contains("sodamusic")
        ) {
            return BlurTask.Soda
        }
        if (lowerCaseRoot.startsWith("com.netease.cloudmusic") || lowerCaseRoot.contains("cloudmusic")) {
            return BlurTask.Netease
        }
        if (lowerCaseRoot.startsWith("com.kugou") || lowerCaseRoot.contains("kugou") || lowerCaseRoot.contains("kgmusic")) {
            return BlurTask.Kugou
        }

        val normalizedPackageName = packageName.lowercase(Locale.ROOT)
        if (normalizedPackageName.startsWith("com.tencent.qqmusic") || normalizedPackageName.contains("qqmusic")) {
            return BlurTask.Qq
        }
        if (lowerCaseRoot.contains("kuwo") || lowerCaseRoot.contains("kwmusic")) {
            return BlurTask.Kuwo
        }
        // Both words are required, so a package with only the generic music token falls through to
        // null.
        if (lowerCaseRoot.contains("netease") && lowerCaseRoot.contains("music")) {
            return BlurTask.Netease
        }
        return null
    }

    fun detectByAppLabel(context: Context?, packageName: String?): BlurTask? {
        if (context == null || packageName.isNullOrBlank()) return null

        var resolvedLabel = labelCache[packageName]
        if (resolvedLabel == null) {
            val label = runCatching {
                val applicationContext = context.applicationContext
                val applicationLabel = applicationContext.packageManager.getApplicationLabel(
                    applicationContext.packageManager.getApplicationInfo(packageName, 0)
                )
                applicationLabel.toString().trim()
            }.getOrDefault("")
            // putIfAbsent keeps whichever thread stored its label first. A non-null return is that
            // earlier value; otherwise this call's label is used.
            resolvedLabel = labelCache.putIfAbsent(packageName, label) ?: label
        }

        if (resolvedLabel.isNullOrBlank()) return null

        // Whitespace, ASCII punctuation and middle dots are removed before matching, so a label
        // with spaces or dots between words still matches the joined tokens.
        val lowerCaseLabel = resolvedLabel.lowercase(Locale.ROOT).replace(Regex("""[\s\p{Punct}·•]+"""), "")
        // A label made only of those characters matches nothing.
        if (lowerCaseLabel.isEmpty()) return null

        // Groups are tried top-down, so a label holding tokens from two groups takes the first
        // group listed.
        return when {
            containsAny(lowerCaseLabel, "汽水", "lunamusic", "sodamusic", "qishui") -> BlurTask.Soda
            containsAny(lowerCaseLabel, "网易", "netease", "cloudmusic", "163音乐") -> BlurTask.Netease
            containsAny(lowerCaseLabel, "酷狗", "kugou", "kgmusic") -> BlurTask.Kugou
            containsAny(lowerCaseLabel, "酷我", "kuwo", "kwmusic") -> BlurTask.Kuwo
            containsAny(lowerCaseLabel, "qq音乐", "qqmusic", "腾讯音乐", "车机qq", "车载qq") -> BlurTask.Qq
            else -> null
        }
    }

    // Current package first (vehicle multimedia placeholders are skipped), then the label source, then the pinned package.
    private fun resolvePackage(context: Context): String? {
        // Each source is trimmed and skipped when empty, so the next source is tried. The pinned
        // package is returned as it is and may be null.
        return MusicAppResolver.getCurrentPackage(context)?.trim()?.takeIf { it.isNotEmpty() && it != "__vehicle_multimedia__" && it != "com.fenvevia.mediacenter" }
            ?: AppLabelFormatter.getLabel(context)?.trim()?.takeIf { it.isNotEmpty() }
            ?: MusicPlaybackState.getPinnedPackage(context)
    }

    /**
     * This is a case-sensitive substring test, so callers lowercase the value first. With no
     * tokens it returns false.
     */
    fun containsAny(value: String, vararg tokens: String): Boolean {
        return tokens.any { token -> value.contains(token) }
    }
}
