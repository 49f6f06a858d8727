package app.widget

import android.animation.ValueAnimator
import android.view.View

/**
 * Frame updates of a view's animation, selected by [kind]:
 *   - 4: a dragged row item settles back into its place; its row redraws each frame, so the item
 *     is drawn over its neighbours until it landed.
 */
class AnimationUpdateListener(val view: View, val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        (view.parent as? View)?.invalidate()
    }
}
