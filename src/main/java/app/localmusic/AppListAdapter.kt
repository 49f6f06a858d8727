/*
 * The clear runs on the thread that runs this task, and the screen is updated on the main thread.
 * For both kinds the matching in-progress flag is reset there. The cover kind also blanks the last
 * title and artist, raises reloadCount, refreshes the screen and asks the playback hub for an
 * update.
 */
package app.localmusic

import android.content.Context
import app.launcher.ui.ToastHelper
import app.music.CoverArtCache
import app.music.MusicPlaybackHub
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/**
 * Settings "clear cache" work on its own thread: kind 0 clears the lyric cache, kind 1 the cover
 * caches; the screen is told on the main thread.
 */
class AppListAdapter(
    private val activity: LocalMusicActivity,
    private val appContext: Context,
    private val kind: Int,
) : Runnable {
    override fun run() {
        // A failing clear counts as 0 removed, so the flag is still reset and the toast still
        // shows.
        val removed = runCatching {
            if (kind == 0) {
                LyricsCache.clearCache(appContext)
            } else {
                ArtworkLoader.clearAll()
                // The count is the sum of both clears, e.g. 3 cover files plus 2 package entries
                // gives 5.
                CoverArtCache.clearCache(appContext) + LocalMusicUtils.clearPackageCache(appContext)
            }
        }.getOrDefault(0)
        activity.runOnUiThread {
            if (kind == 0) {
                activity.lyricsClearing = false
            } else {
                activity.coverClearing = false
                activity.lastTitle = ""
                activity.lastArtist = ""
                activity.reloadCount++
                activity.refreshState(null, true)
                MusicPlaybackHub.requestUpdate(false, false)
            }
            // The flags are reset even on a closing screen; only the toast needs it alive.
            if (!activity.isFinishing && !activity.isDestroyed) {
                ToastHelper.show(activity, activity.getString(R.string.this_device_is_exclusive, removed), false)
            }
        }
    }
}
