/*
 * Fills the picker's app list in two passes tied to a generation number and a host. The first pass
 * shows a cached snapshot at once and queues a background refresh. With no cache, it queues the
 * second pass on the loader executor instead. The second pass loads a snapshot and posts the
 * result to the main handler as a BackgroundTask. The first pass does nothing once
 * MusicPickerLauncher has moved to another generation or host, or the activity is finishing or
 * destroyed.
 */
package app.music

import app.boot.LauncherHelper
import app.launcher.ui.MediaAdapter
import app.launcher.ui.MusicCoverController
import app.localmusic.BackgroundTask
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * kind selects the pass: 0 uses cached data, and any other value loads fresh data.
 */
class MusicLoadTask private constructor(
    val kind: Int,
    val generation: Int,
    val expectedHost: MediaAdapter?,
    val activity: MainActivity,
    val state: MusicCoverController,
    val adapter: AppListAdapter
) : Runnable {

    constructor(
        generation: Int,
        expectedHost: MediaAdapter?,
        activity: MainActivity,
        state: MusicCoverController,
        adapter: AppListAdapter
    ) : this(0, generation, expectedHost, activity, state, adapter)

    // Loads the app list in the background and posts it back to the main thread.
    constructor(
        activity: MainActivity,
        generation: Int,
        expectedHost: MediaAdapter?,
        adapter: AppListAdapter,
        state: MusicCoverController
    ) : this(1, generation, expectedHost, activity, state, adapter)

    override fun run() {
        when (kind) {
            0 -> {
                // A task whose generation or host no longer matches MusicPickerLauncher is stale
                // and does nothing.
                if (generation != MusicPickerLauncher.currentGeneration) return
                if (MusicPickerLauncher.currentHost !== expectedHost || activity.isFinishing || activity.isDestroyed) return

                // A snapshot older than 45 s is still used here so the list fills at once; the
                // background load queued below then replaces the cache.
                val snapshot = MusicAppLoader.getFreshSnapshot(activity) ?: MusicAppLoader.cachedSnapshot
                if (snapshot != null && snapshot.apps.isNotEmpty()) {
                    if (generation != MusicPickerLauncher.currentGeneration || MusicPickerLauncher.currentHost !== expectedHost) return
                    val textColor = LauncherHelper.getThemeTextColor(state.host)
                    adapter.textColor = textColor
                    adapter.apps = snapshot.apps
                    adapter.notifyDataSetChanged()
                    MusicPickerLauncher.currentHost?.setSubtitle(MusicPickerLauncher.buildSubtitle(state))
                    // Refreshes the cache for later openings; failures are swallowed, and this
                    // adapter is not updated from the result.
                    MusicAppLoader.loaderExecutor.execute { runCatching { MusicAppLoader.loadSnapshot(activity.applicationContext) } }
                } else {
                    MusicAppLoader.loaderExecutor.execute(MusicLoadTask(activity, generation, expectedHost, adapter, state))
                }
            }
            else -> {
                // A failed load yields an empty list, which is still posted.
                val apps = runCatching {
                    MusicAppLoader.loadSnapshot(activity.applicationContext).apps
                }.getOrDefault(emptyList())
                MusicPickerLauncher.mainHandler.post(
                    BackgroundTask(generation, expectedHost, activity, apps, adapter, state)
                )
            }
        }
    }
}
