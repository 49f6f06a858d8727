package overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import app.pip.PipWindowController
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * End of a card or control animation, tied to the [token] of the transition that started it.
 * kind 0: a [CardFadeController] fade of [subject]; 1: the PiP window's close animation
 * ([subject] is the MainActivity); 2: the PiP window's open animation of the view [subject].
 */
class CardFadeListener(
    val token: Int,
    val owner: Any,
    val subject: Any?,
    val kind: Int,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> {
                val controller = owner as CardFadeController
                // A newer show or fade owns the view now.
                if (controller.released || controller.fadeToken != token) return
                (subject as View).alpha = 0f
            }
            1 -> {
                val controller = owner as PipWindowController
                if (controller.requestId != token) return
                controller.reset(subject as MainActivity?)
            }
            else -> {
                val controller = owner as PipWindowController
                if (controller.transitionId != token) return
                PipWindowController.resetViewState(subject as View)
            }
        }
    }
}
