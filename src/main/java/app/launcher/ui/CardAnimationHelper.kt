package app.launcher.ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/** The small press and click animations of desktop cards and list tiles. */
object CardAnimationHelper {
    private const val PRESSED_SCALE = 0.96f
    private const val PRESS_MS = 90L
    private const val RELEASE_MS = 140L

    /** Eases scale and fade animations of cards and windows into their end value. */
    @JvmField val interpolator: android.view.animation.Interpolator = android.view.animation.DecelerateInterpolator()

    /** A window can grow out of [anchor] when both are laid out. */
    @JvmStatic
    fun isAnimatable(content: View, anchor: View): Boolean =
        content.width > 0 && content.height > 0 && anchor.width > 0 && anchor.height > 0 && anchor.isAttachedToWindow

    /** The start scale of [content] growing out of [anchor]: the anchor's share of its width, 0.5–1. */
    @JvmStatic
    fun scaleFor(content: View, anchor: View): Float =
        if (content.width <= 0) 1f else (anchor.width.toFloat() / content.width).coerceIn(0.5f, 1f)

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

    /** A chip whose item was switched shows the change the way a changed card does. */
    @JvmStatic
    fun refreshItem(view: View) = animateCard(view)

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
