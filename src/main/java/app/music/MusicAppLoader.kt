/*
 * Builds and caches the list of music apps the picker offers, on a single background thread.
 * loadSnapshot refreshes the known music packages, orders the installed apps, stores the result
 * with its timestamp and preloads the first icons. getFreshSnapshot returns that cache only while
 * it is young enough.
 */
package app.music

import android.content.Context
import app.launcher.ui.DialogHelper
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object MusicAppLoader {
    /**
     * One worker thread, so queued loads run one after another rather than at once.
     */
    val loaderExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    val executor: ExecutorService get() = loaderExecutor
    @Volatile var cachedSnapshot: MusicAppPickerSnapshot? = null
    @Volatile var cachedAt = 0L

    // A cached snapshot counts as fresh for 45 seconds.
    fun getFreshSnapshot(context: Context): MusicAppPickerSnapshot? {
        val cached = cachedSnapshot ?: return null
        // Example: a snapshot stored 30 000 ms ago is returned, while one stored 50 000 ms ago
        // gives null.
        return if (System.currentTimeMillis() - cachedAt < 45000L) cached else null
    }

    fun loadSnapshot(ctx: Context): MusicAppPickerSnapshot {
        val appController = ctx.applicationContext
        MusicAppResolver.refreshMusicPackages(appController)
        val installedMusicApps = MusicAppFinder.findMusicApps(appController)
        val knownPackageNames = MusicAppResolver.getMusicPackages(appController)
        knownPackageNames.toSet()
        // If two entries share a package name, the later one wins.
        val resolveInfoByPackage = installedMusicApps.associateBy { it.activityInfo.packageName }
        val chineseCollator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE)
        val packageManager = appController.packageManager
        // Known music packages keep their order; the other installed apps follow sorted by label.
        val ys = knownPackageNames.mapNotNull { resolveInfoByPackage[it] }
        val existingPackageNames = ys.map { it.activityInfo.packageName }.toSet()
        val missingMusicApps = installedMusicApps.filterNot { existingPackageNames.contains(it.activityInfo.packageName) }
        val orderedApps = ys + missingMusicApps.sortedWith(LabelComparator(chineseCollator, packageManager, 0))
        return MusicAppPickerSnapshot(orderedApps).also { snapshot ->
            cachedSnapshot = snapshot
            cachedAt = System.currentTimeMillis()
            // Only the first 12 apps of the ordered list get their icons preloaded.
            orderedApps.take(12).forEach { DialogHelper.preloadAppIcon(appController, it) }
        }
    }
}
