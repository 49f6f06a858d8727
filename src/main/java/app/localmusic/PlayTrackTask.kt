package app.localmusic

import android.content.Context
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/**
 * Plays [track] from the track menu, off the main thread. With [replace] (top level of Recent or
 * Liked) the shown list becomes the queue; [inRecent] takes that list as it is now, before playing
 * moves the track to the top of Recent. Otherwise the shown list is the queue when it holds the
 * track, else the track alone. busy is cleared when done.
 */
class PlayTrackTask(
    private val activity: LocalMusicActivity,
    private val inRecent: Boolean,
    private val context: Context,
    private val track: LocalMusicTrack,
    private val replace: Boolean,
) : Runnable {
    override fun run() {
        var ok = true
        try {
            val shown = if (inRecent) ArrayList(activity.tracks) else activity.tracks
            val index = shown.indexOfFirst { it.key == track.key }
            if (index >= 0 && (replace || shown.size > 1)) {
                LocalMusicUtils.playQueue(context, shown, index, emptyList(), -1, RepeatMode.NONE)
            } else {
                LocalMusicUtils.playQueue(context, listOf(track), 0, emptyList(), -1, RepeatMode.NONE)
            }
        } catch (e: Throwable) {
            ok = false
        }
        activity.runOnUiThread {
            activity.busy = false
            if (!ok && !activity.isFinishing && !activity.isDestroyed) {
                ToastHelper.showResource(activity, false, R.string.local_music_play_failed)
            }
        }
    }
}
