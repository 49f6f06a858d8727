/*
 * Sizes the PIP display from a TextureView's measured size once layout has run. Kind 0 measures
 * and posts kind 1 for a second pass. Kind 1 measures again and reschedules the controller's
 * reshow after 220 ms. Any other kind posts PipPopupRunnable kind 0, and every branch exits once
 * the controller is destroyed.
 */
package app.pip

import android.view.TextureView

internal class PipLayoutRunnable(
    private val owner: PipSurfaceController,
    private val view: TextureView,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                if (owner.destroyed.get()) return
                // Sizing only happens while the controller has no buffer size yet; once one is
                // set, both passes do nothing.
                if (!owner.hasBufferSize) {
                    owner.updateSize(view.width, view.height)
                    owner.resizeDisplay()
                    // Measure once more after the next layout pass
                    view.post(PipLayoutRunnable(owner, view, 1))
                }
            }
            1 -> {
                if (owner.destroyed.get()) return
                if (!owner.hasBufferSize) {
                    owner.updateSize(view.width, view.height)
                    owner.resizeDisplay()
                    // Removing pending callbacks before posting leaves a single reshow queued,
                    // even if this pass runs more than once.
                    owner.mainHandler.removeCallbacks(owner.reshowRunnable)
                    owner.mainHandler.postDelayed(owner.reshowRunnable, 220L)
                }
            }
            else -> {
                if (owner.destroyed.get()) return
                val reregister = PipPopupRunnable(owner, 0)
                view.post(reregister)
            }
        }
    }
}
