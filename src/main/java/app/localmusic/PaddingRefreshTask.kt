/*
 * Runnable that re-applies list padding through the activity, but only while the activity is
 * neither finishing nor destroyed and stillValid still returns true.
 */
package app.localmusic

import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

class PaddingRefreshTask(
    private val activity: LocalMusicActivity,
    private val stillValid: () -> Boolean,
    private val list: RecyclerView,
    private val paddingPx: Int,
    private val heightPx: Int,
    private val ensurePadding: () -> Unit,
    private val mode: Int
) : Runnable {
    // 两个 mode 执行相同逻辑:Activity 仍存活且请求仍有效时,再次计算列表 padding。
    override fun run() {
        if (mode != 0) {
        if (activity.isFinishing || activity.isDestroyed) {
        } else if (stillValid.invoke()) {
        // Passes false along with the same stillValid and ensurePadding, so later retries keep the
        // same validity check.
        activity.applyListPadding(list, paddingPx, false, heightPx, stillValid, ensurePadding)
        }
        return
        }
        if (activity.isFinishing || activity.isDestroyed) {
        } else if (stillValid.invoke()) {
        activity.applyListPadding(list, paddingPx, false, heightPx, stillValid, ensurePadding)
        }
    }
}
