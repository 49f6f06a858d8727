package app.localmusic

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/**
 * The kind picks the behaviour, and target must be the type that kind casts to, or the first
 * callback throws ClassCastException. A kind with no branch for a callback falls back to the
 * adapter's no-op.
 *
 * Kinds 1-7 re-created animator listeners of library internals (ViewPropertyAnimatorCompat's
 * listener, an overlay and a drawer helper, ActionBarOverlayLayout, HideBottomViewOnScrollBehavior
 * and the checkbox tint animation); nothing constructs them, so they stay out of the build (see
 * README).
 */
class AnimatorDispatcher(
    private val kind: Int,
    private val target: Any?,
) : AnimatorListenerAdapter() {

    override fun onAnimationCancel(animation: Animator) {
        when (kind) {
            0 -> {
                val activity = target as LocalMusicActivity
                // Clears the field only if it still holds this animator, so a newer animator
                // started after this one is not dropped.
                if (activity.activeAnimator === animation) activity.activeAnimator = null
                return
            }
            else -> super.onAnimationCancel(animation)
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> {
                val activity = target as LocalMusicActivity
                if (activity.activeAnimator === animation) activity.activeAnimator = null
                return
            }
            else -> super.onAnimationEnd(animation)
        }
    }

    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
    }
}
