/*
 * Runs deferred follow-up work for the local music screen, branching on action: 0 shows the
 * offline-recovered hint, 1 completes a play mode change, and any other value completes a sort
 * change. Both change branches only touch the screen while it is neither finishing nor destroyed,
 * and they rebuild it from the shared PlaybackController.state only once the lifecycle has reached
 * STARTED.
 */
package app.localmusic

import androidx.lifecycle.Lifecycle
import app.launcher.ui.ToastHelper
import app.lyrics.LyricController
import app.music.MusicPlaybackHub
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/** Follow-up work posted to [activity]; [action] selects the work, [value] is its token or count. */
class ActivityTask(private val value: Int, private val action: Int, private val activity: LocalMusicActivity) : Runnable {
    /**
     * The two-argument form selects action 0, so value acts as the hint token.
     */
    constructor(value: Int, activity: LocalMusicActivity) : this(value, 0, activity)
    override fun run() {
        when (action) {
            0 -> {
                // The hint shows only if no newer token has replaced value and hints are still
                // enabled.
                if (value == activity.delayedHintToken && activity.delayedHintEnabled && !activity.isFinishing && !activity.isDestroyed) {
                    ToastHelper.showResource(activity, false, R.string.local_music_offline_recovered)
                }
            }
            1 -> {
                // This is cleared before the finishing check, so the flag resets even on a closing
                // screen.
                activity.menuShowing = false
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.groupKey = ""
                    activity.groupIndex = -1
                    activity.groupTracks = emptyList()
                    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        activity.updateFromPlaybackState(PlaybackController.state)
                    } else {
                        // A stopped screen skips the full refresh but still drops the stale group
                        // tracks from the adapter.
                        activity.groupAdapter?.submitTracks(emptyList())
                    }
                    if (LyricController.active.get()) {
                        LyricController.refreshCurrent()
                    }
                    ToastHelper.show(activity, activity.getString(R.string.local_music_mode_changed, value), false)
                }
            }
            else -> {
                activity.reloadInProgress = false
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.filterText = ""
                    activity.filterKey = ""
                    activity.filterGeneration++
                    activity.applyFilter(null, true)
                    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        activity.refreshFromPlaybackState(PlaybackController.state)
                    }
                    MusicPlaybackHub.requestUpdate(false, false)
                    ToastHelper.show(activity, activity.getString(R.string.local_music_sort_changed, value), false)
                }
            }
        }
    }
}
