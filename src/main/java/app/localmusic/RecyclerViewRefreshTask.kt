/*
 * Deferred call on LocalMusicActivity for one RecyclerView: mode 0 calls scheduleRefresh and any
 * other mode calls applyRecycler.
 */
package app.localmusic

import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

class RecyclerViewRefreshTask(
    private val activity: LocalMusicActivity,
    private val recyclerView: RecyclerView,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        if (mode == 0) {
            activity.scheduleRefresh(recyclerView)
        } else {
            activity.applyRecycler(recyclerView)
        }
    }
}
