/*
 * Posted to the main handler after a PIP launch attempt: kinds 0 and 1 both call resumePending
 * with the context, which must be non-null. Any other kind shows the hint and a launch-failed
 * toast unless the controller is destroyed.
 */
package app.pip

import android.content.Context
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R

internal class PipStartRunnable(
    private val owner: PipSurfaceController,
    private val context: Context?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> owner.resumePending(context!!, null)
            1 -> owner.resumePending(context!!, null)
            // Launch failed: show the hint and a toast
            else -> if (!owner.destroyed.get()) {
                owner.setHintShown(true)
                ToastHelper.showResource(
                    context!!,
                    false,
                    R.string.pip_launch_failed
                )
            }
        }
    }
}
