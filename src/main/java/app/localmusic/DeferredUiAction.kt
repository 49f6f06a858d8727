/*
 * Runs one of three deferred UI updates chosen by mode, and casts its untyped fields differently
 * for each mode. Mode 0 hands three views to LocalMusicActivity.applyDeferredViews. Mode 1 sets a
 * navigator's activity icon. Any other mode closes a PiP overlay, shrinking it towards a card view
 * when that is possible. Modes 1 and 2 first compare the stored index with the target's current
 * sequence or request id, so an action whose index no longer matches does nothing.
 */
package app.localmusic

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import app.launcher.ui.HomeCompanyNavigator
import app.launcher.ui.WindowAnimations
import overlay.CardFadeListener
import app.pip.PipWindowController
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

class DeferredUiAction(
    private val index: Int,
    private val target: Any?,
    private val firstArg: Any?,
    private val secondArg: Any?,
    private val thirdArg: Any?,
    private val mode: Int,
) : () -> Unit {
    /**
     * Builds a mode 2 action. The arguments are stored in a different order: shadowView becomes
     * firstArg and overlayView becomes secondArg, which is the layout the else branch reads.
     */
    constructor(
        index: Int,
        overlayController: PipWindowController,
        overlayView: ViewGroup,
        shadowView: View?,
        activity: MainActivity,
    ) : this(index, overlayController, shadowView, overlayView, activity, 2)

    override fun invoke() {
        when (mode) {
            0 -> {
                val holder = target as LocalMusicActivity
                val back = secondArg as View
                val forward = thirdArg as View
                LocalMusicActivity.applyDeferredViews(index, holder, firstArg as View, back, forward)
            }
            1 -> {
                val navigator = target as HomeCompanyNavigator
                // The action is ignored unless index still equals refreshSequence; for example,
                // index 3 with refreshSequence 4 does nothing.
                if (index == navigator.refreshSequence) {
                    val saved = navigator.loadSavedActivityInfo()
                    // The icon is applied only while the saved activity's package and name equal
                    // firstArg and secondArg; because of the safe calls, a null saved info also
                    // counts as a match when both args are null.
                    if (saved?.packageName == (firstArg as String?) && saved?.name == (secondArg as String?)) {
                        val icon = thirdArg as Drawable?
                        if (icon != null) {
                            val mainActivity = navigator.activity
                            mainActivity.binding().activityIcon.setImageDrawable(icon)
                            // Clearing the tint shows the drawable in its own colours instead of
                            // the view's tint.
                            mainActivity.binding().activityIcon.imageTintList = null
                        }
                    }
                }
            }
            else -> {
                val controller = target as PipWindowController
                // This is the same staleness guard as mode 1, checked against the controller's
                // requestId.
                if (index == controller.requestId) {
                    val overlayView = secondArg as ViewGroup
                    // The action is also skipped when the controller now shows a different content
                    // view than the one captured here.
                    if (controller.contentView == overlayView) {
                        // Without a card view there is nothing to shrink towards.
                        val view = firstArg as View?
                        val animatable = view != null && WindowAnimations.isAnimatable(overlayView, view)
                        val activity = thirdArg as MainActivity
                        if (animatable && view != null) {
                            val scale = WindowAnimations.scaleFor(overlayView, view)
                            // Shrinks and fades the overlay over 120 ms; CardFadeListener in mode
                            // 1 receives the animation's end.
                            overlayView.animate()
                                .scaleX(scale)
                                .scaleY(scale)
                                .alpha(0.0f)
                                .setDuration(120L)
                                .setInterpolator(WindowAnimations.INTERPOLATOR)
                                .setListener(CardFadeListener(index, controller, activity, 1))
                                .start()
                        } else {
                            // With no card view to animate towards, the controller is reset at
                            // once.
                            controller.reset(activity)
                        }
                    }
                }
            }
        }
    }
}
