/*
 * Finishes a play attempt on the activity: it clears busy, then, if the activity is still alive,
 * shows a failure toast, or updates the like state, refreshes the list and confirms playback.
 */
package app.localmusic

import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

class PlayTrackResultRunnable(
    private val activity: LocalMusicActivity,
    private val success: Boolean,
    private val track: LocalMusicTrack,
    private val recentOnly: Boolean,
    private val recentOrLiked: Boolean
) : Runnable {
    override fun run() {
        // busy is cleared before the lifecycle check so it never stays set on a finishing
        // activity.
        activity.busy = false
        if (activity.isFinishing || activity.isDestroyed) return
        if (!success) {
            ToastHelper.showResource(activity, false, R.string.local_music_play_failed)
            return
        }
        if (LocalMusicActivity.isCurrentTrack(track) && (!recentOnly || !recentOrLiked)) {
            activity.setLiked(false)
        }
        activity.refreshList()
        ToastHelper.showResource(activity, false, R.string.local_music_playback_started)
    }
}
