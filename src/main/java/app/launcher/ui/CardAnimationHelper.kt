package app.launcher.ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/** The small press and click animations of desktop cards and list tiles. */
object CardAnimationHelper {
    private const val PRESSED_SCALE = 0.96f
    private const val PRESS_MS = 90L
    private const val RELEASE_MS = 140L

    /** A short shrink and spring back, confirming a tap that changed the tile. */
    @JvmStatic
    fun animateClick(view: View) {
        view.animate().cancel()
        view.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(PRESS_MS)
            .withEndAction {
                view.animate().scaleX(1f).scaleY(1f).setDuration(RELEASE_MS).start()
            }
            .start()
    }

    /** The tile shrinks while a finger is down on it and springs back when it lifts. */
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun attachPressAnimation(view: View) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(PRESS_MS).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    v.animate().scaleX(1f).scaleY(1f).setDuration(RELEASE_MS).start()
            }
            // The touch still goes on to the click and long-click listeners.
            false
        }
    }

    /** A card that was built or changed grows back into place. */
    @JvmStatic
    fun animateCard(view: View) {
        view.animate().cancel()
        view.scaleX = PRESSED_SCALE
        view.scaleY = PRESSED_SCALE
        view.animate().scaleX(1f).scaleY(1f).setDuration(RELEASE_MS).start()
    }

    /** A newly added item fades in. */
    @JvmStatic
    fun animateReveal(view: View) {
        view.animate().cancel()
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(RELEASE_MS).start()
    }
}
