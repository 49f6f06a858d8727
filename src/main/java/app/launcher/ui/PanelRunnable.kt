package app.launcher.ui

import android.view.View
import app.localmusic.LyricsCache
import com.fenvevia.qiangu.launcher.R

/**
 * Work of the settings hub that runs off the main thread. Kind 3 clears the lyric cache and then,
 * on the main thread, tells how many files went and refreshes the cache row under [root].
 */
class PanelRunnable(
    val page: DeskPanelController,
    val root: View,
    val kind: Int,
) : Runnable {
    override fun run() {
        val activity = page.activity
        val deleted = runCatching { LyricsCache.clearCache(activity) }.getOrNull()
        activity.postToUi(Runnable {
            if (deleted == null) {
                ToastHelper.showResource(activity, false, R.string.lyric_cache_clear_failed)
            } else {
                ToastHelper.showText(activity, activity.getString(R.string.lyric_cache_cleared, deleted), false)
            }
            if (activity.isAlive()) page.updateLyricCacheSummary(root)
        })
    }
}
