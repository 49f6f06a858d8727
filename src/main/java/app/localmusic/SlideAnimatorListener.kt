/*
 * Finishes a slide animation once, whether the animation ends or is cancelled. The two public
 * constructors differ only in parameter order and select mode 0 or mode 1. Mode 0 handles the
 * finish itself: the shared doneFlag lets only the first event through, and the view is reset and
 * onFinish runs only if position is still the activity's activePosition. Mode 1 hands both events
 * to LocalMusicActivity.finishSlide.
 */
package app.localmusic

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import kotlin.jvm.internal.Ref

class SlideAnimatorListener private constructor(
    private val doneFlag: Ref.BooleanRef,
    private val view: View,
    private val position: Int,
    private val activity: LocalMusicActivity,
    private val onFinish: (() -> Unit)?,
    private val mode: Int,
) : AnimatorListenerAdapter() {
    constructor(
        doneFlag: Ref.BooleanRef,
        position: Int,
        activity: LocalMusicActivity,
        view: View,
        onFinish: (() -> Unit)?,
    ) : this(doneFlag, view, position, activity, onFinish, 0)

    constructor(
        doneFlag: Ref.BooleanRef,
        view: View,
        position: Int,
        activity: LocalMusicActivity,
        onFinish: (() -> Unit)?,
    ) : this(doneFlag, view, position, activity, onFinish, 1)

    override fun onAnimationEnd(animation: Animator) {
        if (mode == 0) {
            // A cancelled Animator also reports its end, so this flag keeps the second event from
            // running the finish again.
            if (doneFlag.element) return
            doneFlag.element = true
            if (position == activity.activePosition) {
                view.translationX = 0.0f
                onFinish?.invoke()
            }
        } else {
            LocalMusicActivity.finishSlide(doneFlag, position, activity, view, onFinish)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        if (mode == 0) {
            if (doneFlag.element) return
            doneFlag.element = true
            if (position == activity.activePosition) {
                view.translationX = 0.0f
                onFinish?.invoke()
            }
        } else {
            LocalMusicActivity.finishSlide(doneFlag, position, activity, view, onFinish)
        }
    }
}
