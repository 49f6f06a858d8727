/*
 * Centres a list item in one of four ways. If the item's view is laid out, it either animates to
 * that view or centres by position using the view's measured height. If the view has no height
 * yet, it either posts a padding refresh while layout is running or scrolls to a rough offset. It
 * stops without effect once the activity is finishing or destroyed or stillValid returns false.
 */
package app.localmusic

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/** Brings the item at [position] to the middle of [list], retrying later when its view is not laid out yet. */
class ScrollToPositionTask(
    private val activity: LocalMusicActivity,
    private val stillValid: () -> Boolean,
    private val layoutManager: LinearLayoutManager,
    private val position: Int,
    private val list: RecyclerView,
    private val padding: Int,
    private val smoothScroll: Boolean,
    private val ensurePadding: () -> Unit,
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed || !stillValid()) return
        val target = layoutManager.findViewByPosition(position)
        val targetHeight = target?.height ?: 0
        if (targetHeight > 0) {
            if (smoothScroll && target != null) {
                activity.centerOnView(list, target)
            } else {
                LocalMusicActivity.centerOnPosition(activity, list, layoutManager, position, stillValid, ensurePadding, targetHeight)
            }
        } else {
            val needsPadding = list.isComputingLayout
            if (needsPadding) {
                list.post(
                    PaddingRefreshTask(
                        activity = activity,
                        stillValid = stillValid,
                        list = list,
                        paddingPx = padding,
                        heightPx = list.height,
                        ensurePadding = ensurePadding,
                        mode = 0,
                    )
                )
            } else {
                // When top padding already reaches about half the list height, the item sits near
                // the middle at that padding, so only half of padding is subtracted. E.g. height
                // 1000 and padding 80 give -40 with that padding, or 460 without it.
                val offset =
                    if (list.paddingTop >= list.height / 2 - 1) -padding / 2
                    else (list.height / 2) - padding / 2
                layoutManager.scrollToPositionWithOffset(position, offset)
            }
        }
    }
}
