package app.anim

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import app.pip.PipSurfaceController

/**
 * Ends of the PiP pane's animations, selected by [kind]:
 *   - 2: the hint finished fading out: it is hidden and made opaque again for its next showing,
 *     unless the pane was destroyed meanwhile.
 */
class PipAnimatorListener(
    val owner: PipSurfaceController,
    val kind: Int,
    val view: View,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (owner.destroyed.get()) return
        view.visibility = View.GONE
        view.alpha = 1f
    }
}
