/*
 * Handles a settings list pick by indexing into an enum's entries. Kind 0 stores a library sort
 * order and re-sorts the music snapshot. Any other kind stores a play mode and pushes it to the
 * playback service or, when no service exists, to PlaybackController's state. Both kinds save the
 * enum's name in local_music_prefs and refresh the activity's settings UI.
 */
package app.localmusic

import android.content.Context
import app.launcher.control.MainThreadTask
import app.localmusic.LauncherTask2
import app.tasks.ui.LyricsLineBinder
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import kotlin.enums.EnumEntries

class PreferenceChangeHandler(
    private val items: EnumEntries<*>,
    private val activity: LocalMusicActivity,
    private val kind: Int
) : (Any) -> Unit {
    override fun invoke(index: Any) {
        when (kind) {
            0 -> {
                // An out-of-range index returns without writing anything, but an entry of a
                // different enum type would fail the cast.
                val selected = items.getOrNull((index as Number).toInt()) as SortOrder? ?: return
                activity.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).edit().putString("library_sort", selected.name).apply()
                activity.refreshSettingsUi()
                // While a scan is running, nothing is re-sorted here.
                if (!ConnectionHub.scanning.get()) {
                    val appContext = activity.applicationContext
                    // With no tracks there is nothing to sort, so the current snapshot goes to
                    // SnapshotRunnable on the main handler instead of a new thread.
                    if (ConnectionHub.snapshot.tracks.isEmpty()) {
                        ConnectionHub.mainHandler.post(SnapshotRunnable(ConnectionHub.snapshot, 2))
                    } else {
                        try {
                            val thread = Thread(LauncherTask2(appContext, 2), "local-music-resort")
                            thread.isDaemon = true
                            thread.start()
                        } catch (e: Throwable) {
                            // A failure to create or start the thread is not rethrown, and a
                            // main-thread task is posted instead.
                            ConnectionHub.mainHandler.post(MainThreadTask(18))
                        }
                    }
                }
            }
            else -> {
                val selected = items.getOrNull((index as Number).toInt()) as PlayMode? ?: return
                val appContext = activity.applicationContext
                appContext.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).edit().putString("play_mode", selected.name).apply()
                val service = LocalMusicPlaybackService.instance
                // A running service receives the change on its own handler. Otherwise only the
                // shared state is copied with the new mode.
                if (service != null) {
                    service.handler.post(LyricsLineBinder(service, 13, selected))
                } else {
                    PlaybackController.update(PlaybackController.state.copy(playMode = selected))
                }
                activity.refreshSettingsUi()
            }
        }
    }
}
