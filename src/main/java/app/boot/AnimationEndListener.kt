package app.boot

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import app.ui.widget.AdbBannerBinding
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * Finishes a desktop banner animation, picked by [kind]: 1 ends the cold-start card's fade-out by
 * hiding the card and its spinner, as the unanimated path does, and restores the card's alpha for
 * its next showing.
 */
class AnimationEndListener(
    private val kind: Int,
    private val view: View,
    private val activity: MainActivity,
    private val banner: AdbBannerBinding,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            1 -> {
                banner.desktopAdbConnectProgress.visibility = View.GONE
                view.visibility = View.GONE
                view.alpha = 1.0f
            }
        }
    }
}
