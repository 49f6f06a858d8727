/*
 * Runnable that, by an action code fixed at construction, either rebinds the music list through
 * the activity or asks LocalMusicActivity to lay the list out again.
 */
package app.localmusic

import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/**
 * Action 1 binds and 2 lays out unconditionally. Action 0 and unknown values lay out, and 3 binds,
 * only if the activity is alive and recyclerView is attached.
 */
internal class ListRefreshTask(private val activity: LocalMusicActivity, private val recyclerView: RecyclerView, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                // The task may run after the activity has started finishing or after the list has
                // left the window, and in that case it does nothing.
                if (!activity.isFinishing && !activity.isDestroyed && recyclerView.isAttachedToWindow) {
                    LocalMusicActivity.requestListLayout(recyclerView)
                }
            }
            1 -> {
                activity.bindList(recyclerView)
            }
            2 -> {
                LocalMusicActivity.requestListLayout(recyclerView)
            }
            3 -> {
                // Rebinding here also needs activity.canScan(), unlike the unconditional action 1.
                if (!activity.isFinishing && !activity.isDestroyed && activity.canScan() && recyclerView.isAttachedToWindow) {
                    activity.bindList(recyclerView)
                }
            }
            else -> {
                if (!activity.isFinishing && !activity.isDestroyed && recyclerView.isAttachedToWindow) {
                    LocalMusicActivity.requestListLayout(recyclerView)
                }
            }
        }
    }
}
