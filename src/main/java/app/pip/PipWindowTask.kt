/*
 * Re-lays out the picture-in-picture panes on the given controller, choosing single-window or
 * dual-split layout by `layerState`. Each branch checks the controller's current mode first, so a
 * task queued earlier does nothing once the mode has changed.
 */
package app.pip

import androidx.constraintlayout.widget.ConstraintLayout
import app.boot.PendingForegroundLock
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * 重新布局小窗。
 *
 * - layerState 为 0：仅在单窗口模式且未在关闭过程中、宿主布局已有宽度时，重新摆放单窗口；
 * - layerState 为 1：仅在双窗口模式下重新布局双窗格；
 * - 其余：直接重新布局双窗格。
 */
class PipWindowTask(
    private val paneAlignment: PipWindowController,
    private val activity: MainActivity,
    private val layerState: Int
) : Runnable {

    override fun run() {
        when (layerState) {
            0 -> {
                // A single-window task posted before a dismiss starts or a switch to dual mode is
                // ignored.
                if (paneAlignment.mode != DockVisibility.SINGLE || paneAlignment.dismissing) {
                    return
                }
                val layout = paneAlignment.paneHost as? ConstraintLayout
                val root = layout ?: return
                val sf = paneAlignment.singleFrame ?: return
                val dh = paneAlignment.dragFrame ?: return
                // A host with zero width has not been measured yet, so positioning is skipped
                // instead of using zero sizes.
                if (root.width <= 0) {
                    return
                }
                // Reads the stored preference, defaulting to false, and passes it to
                // `layoutSingleWindow` on each run.
                val reapply = PendingForegroundLock.prefs(activity)
                    .getBoolean("pip_single_window_on_end", false)
                paneAlignment.layoutSingleWindow(activity, root, sf, dh, reapply)
            }

            1 -> {
                if (paneAlignment.mode != DockVisibility.DUAL) {
                    return
                }
                paneAlignment.applyDualSplit(activity)
            }

            else -> paneAlignment.applyDualSplit(activity)
        }
    }
}
