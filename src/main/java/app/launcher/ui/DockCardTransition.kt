/*
 * Coordinates the open and close animations of dock cards and overlay panels, keeping all pending
 * work in shared object fields. animateDockCard and fadeOutPair either start at once or park a
 * start runnable through waitForPreDraw or View.post, and each request first calls
 * cancelAnimations, which fires the previous wait's fallback, removes a posted runnable and bumps
 * generation. Each animation shares a BooleanRef with its fallback, so finishAndReset resets the
 * views and runs the done callback once, whichever of end action, listener or fallback arrives
 * first. When isAnimEnabled reads false, every request becomes an immediate reset.
 */
package app.launcher.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import app.boot.LauncherHelper
import app.callback.ValueProvider
import app.dispatch.MathUtils
import app.lyrics.PreDrawDispatcher
import kotlin.jvm.internal.Ref.BooleanRef

object DockCardTransition {
    /**
     * Listeners are detached before cancel so a cancelled fade does not reach FadeOutEndListener;
     * withEndAction actions never run on cancel, so only the fallback fired by clearPending resets
     * views of an abandoned wait.
     */
    fun cancelAnimations(first: View?, second: View?) {
        clearPending(notifyFallback = true)
        pendingPostView?.let { pendingPostRunnable?.let { runnable -> it.removeCallbacks(runnable) } }
        pendingPostView = null
        pendingPostRunnable = null
        // Any start runnable from animateDockCard captured the old value and now returns without
        // animating.
        generation += 1
        first?.animate()?.setListener(null)?.cancel()
        second?.animate()?.setListener(null)?.cancel()
        // Drops the hardware layer that withLayer may have left if the animation was cut short.
        first?.setLayerType(View.LAYER_TYPE_NONE, null)
        second?.setLayerType(View.LAYER_TYPE_NONE, null)
    }

    /**
     * The three fields are cleared before the fallback runs, so a fallback that starts a new wait
     * keeps its fresh state.
     */
    fun clearPending(notifyFallback: Boolean) {
        val view = pendingDrawView
        val listener = preDrawListener
        val fallback = pendingEndAction
        pendingDrawView = null
        preDrawListener = null
        pendingEndAction = null
        if (view != null && listener != null) {
            val observer = view.viewTreeObserver
            // A dead ViewTreeObserver throws on remove, and its listeners are gone anyway.
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(listener)
            }
        }
        // With notifyFallback the abandoned animation's fallback runs, which for
        // EndAnimationLambda restores alpha so hidden views do not stay at 0.
        if (notifyFallback) {
            fallback?.invoke()
        }
    }

    /**
     * Only one pre-draw wait exists at a time: an earlier wait is dropped and its fallback fired.
     * A detached view or dead observer never draws, so the fallback runs at once instead.
     */
    fun waitForPreDraw(view: View, runnable: Runnable, onFallback: ValueProvider) {
        clearPending(notifyFallback = true)
        val observer = view.viewTreeObserver
        if (view.isAttachedToWindow && observer.isAlive) {
            val listener = PreDrawDispatcher(1, runnable)
            pendingDrawView = view
            preDrawListener = listener
            pendingEndAction = onFallback
            observer.addOnPreDrawListener(listener)
        } else {
            onFallback()
        }
    }

    fun animateDockCard(
        fadeView: View?,
        dockCard: View?,
        extraView: View?,
        dockState: Int
    ) {
        // Bit 8 of dockState drops the partner view.
        val partner = if ((dockState and 8) != 0) null else extraView
        val card = dockCard ?: return
        // Animations off: views end fully visible with no motion.
        if (!isAnimEnabled(card.context)) {
            cancelAnimations(fadeView, card)
            resetViews(fadeView, card)
            return
        }
        // With a partner both views start hidden and the card grows out of the partner's window
        // rect once the card is about to draw.
        if (partner != null) {
            cancelAnimations(fadeView, card)
            fadeView?.alpha = 0f
            card.alpha = 0f
            val finished = BooleanRef()
            waitForPreDraw(
                card,
                PanelAnimRunnable(card, partner, fadeView, finished),
                EndAnimationLambda(fadeView, card, finished)
            )
            return
        }
        cancelAnimations(fadeView, card)
        // Captured so the start runnable can tell whether a later cancelAnimations superseded it.
        val targetGen = generation
        val delayMs = MathUtils.orDefault(90L, 0L)
        fadeView?.alpha = 0f
        card.alpha = 0f
        // Translation and scale are set to the same values the animation targets, so this path is
        // a pure fade of the card from 0 to 1 over 140 ms.
        card.translationY = 0f
        card.scaleX = 1f
        card.scaleY = 1f
        val finished = BooleanRef()
        val start = object : Runnable {
            override fun run() {
                if (targetGen != generation) {
                    return
                }
                // The end action's finishAndReset brings fadeView from alpha 0 to 1 in one step;
                // only the card fades.
                card.animate()
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(
                        1.0f
                    )
                    .setStartDelay(delayMs)
                    .setDuration(140L)
                    .setInterpolator(interpolator)
                    .withEndAction { finishAndReset(fadeView, card, finished) }
                    .start()
            }
        }
        // An unlaid-out card is started after layout via post; the pair is stored so
        // cancelAnimations can remove the runnable.
        if (card.isLaidOut) {
            start.run()
        } else {
            pendingPostView = card
            pendingPostRunnable = start
            card.post(start)
        }
    }

    /** A panel can grow out of (or shrink into) [anchor] when both are laid out. */
    fun canAnimate(panel: View, anchor: View): Boolean = CardAnimationHelper.isAnimatable(panel, anchor)

    /** The scale at which [panel] matches [anchor]'s width, 0.5–1. */
    fun scaleFor(panel: View, anchor: View): Float = CardAnimationHelper.scaleFor(panel, anchor)

    /** An overlay panel opens: [card] grows in with [fadeView] (its scrim), as a dock card does. */
    fun animateIn(fadeView: View?, card: View?, partner: View?, dockState: Int) =
        animateDockCard(fadeView, card, partner, dockState)

    /** An overlay panel closes: [card] and its scrim [fadeView] fade out together. */
    fun animateOut(fadeView: View?, card: View?) = fadeOutPair(card, fadeView, null) {
        // done runs after finishAndReset's resetViews has set alpha back to 1, so these lines
        // leave card and scrim invisible at the end.
        card?.alpha = 0f
        fadeView?.alpha = 0f
        Unit
    }

    /**
     * primary is the view that only fades, partner the card that moves; a missing view or disabled
     * animations skip straight to done.
     */
    fun fadeOutPair(
        primary: View?,
        partner: View?,
        anchor: View?,
        done: ValueProvider
    ) {
        val hidden = primary ?: run {
            done()
            return
        }
        val other = partner ?: run {
            done()
            return
        }
        if (!isAnimEnabled(other.context)) {
            cancelAnimations(hidden, other)
            resetViews(hidden, other)
            done()
            return
        }
        // No anchor: a plain 70 ms fade of both views.
        val target = anchor ?: return fadeOutPair(hidden, other, done)
        cancelAnimations(hidden, other)
        val finished = BooleanRef()
        // The closing form (mode 0): the panel shrinks toward the anchor and fades with its scrim.
        val runnable = app.launcher.ui.PanelAnimRunnable(other, target, hidden, finished, done, 0)
        // Unmeasured or zero-size card: window positions would be meaningless, so the start waits
        // for the next pre-draw.
        if (!other.isLaidOut || other.width <= 0 || other.height <= 0) {
            waitForPreDraw(
                other,
                runnable,
                EndAnimationLambda(hidden, other, finished, done)
            )
        } else {
            // Run right away only when no view up the hierarchy still waits for layout.
            val waiting = generateSequence(other) {
                it.parent as? View
            }.any { it.isLayoutRequested }
            if (waiting) {
                waitForPreDraw(
                    other,
                    runnable,
                    EndAnimationLambda(
                        hidden,
                        other,
                        finished,
                        done
                    )
                )
            } else {
                // Layout is settled, so positions read now are final.
                runnable.run()
            }
        }
    }

    /**
     * Both fade over the same 70 ms, but only partner's animator carries the listener, so done
     * fires once, at the end of partner's fade.
     */
    private fun fadeOutPair(primary: View, partner: View, done: ValueProvider) {
        cancelAnimations(primary, partner)
        val finished = BooleanRef()
        primary.animate().alpha(0f).setDuration(70L).setInterpolator(interpolator).start()
        partner.animate().alpha(0f).setDuration(70L).setInterpolator(interpolator).setListener(
            FadeOutEndListener(finished, primary, partner, done)
        ).start()
    }

    /**
     * primary only gets its alpha back; partner also loses scale and vertical translation.
     * translationX and pivots are left as they are.
     */
    fun resetViews(primary: View?, partner: View?) {
        primary?.animate()?.setListener(null)?.cancel()
        partner?.animate()?.setListener(null)?.cancel()
        primary?.alpha = 1f
        partner?.alpha = 1f
        partner?.scaleX = 1f
        partner?.scaleY = 1f
        partner?.translationY = 0f
    }

    /**
     * pendingDrawView, preDrawListener and pendingEndAction describe one pre-draw wait;
     * waitForPreDraw sets them together and clearPending clears them together.
     */
    var pendingDrawView: View? = null
    internal var preDrawListener: PreDrawDispatcher? = null
    var pendingEndAction: ValueProvider? = null
    /**
     * Incremented by every cancelAnimations; a start runnable compares it against the value it
     * captured.
     */
    var generation = 0
    /**
     * The runnable posted to an unlaid-out card, kept so it can be removed.
     */
    var pendingPostView: View? = null
    var pendingPostRunnable: Runnable? = null
    /**
     * Cubic curve through (0.2, 0) and (0.2, 1): a quick start and a long ease into the end value.
     */
    val interpolator = PathInterpolator(0.2f, 0f, 0.2f, 1f)

    /**
     * Animates card from the size and window position of coverView to its own layout. Without a
     * ViewGroup parent or with any zero size it only resets.
     */
    private class PanelAnimRunnable(
        private val card: View,
        private val coverView: View,
        private val sourceView: View?,
        private val finished: BooleanRef,
        private val onDone: ValueProvider? = null
    ) : Runnable {
        override fun run() {
            val parent = card.parent as? ViewGroup ?: return finishAndReset(sourceView, card, finished, onDone)
            if (card.width <= 0 || card.height <= 0 || coverView.width <= 0 || coverView.height <= 0) {
                finishAndReset(sourceView, card, finished, onDone)
                return
            }
            val left = IntArray(2)
            card.getLocationInWindow(left)
            val right = IntArray(2)
            coverView.getLocationInWindow(right)
            val starter = CardAnimRunnable(left, right, coverView, parent, card, sourceView, finished, onDone)
            // A cover at window (0, 0) is taken as not yet positioned and is tried once more on
            // the next animation frame; CardAnimRunnable reads both positions again.
            if (right[0] == 0 && right[1] == 0) {
                coverView.postOnAnimation(starter)
            } else {
                starter.run()
            }
        }

        private class CardAnimRunnable(
            private val left: IntArray,
            private val right: IntArray,
            private val coverView: View,
            private val parent: ViewGroup,
            private val card: View,
            private val sourceView: View?,
            private val finished: BooleanRef,
            private val onDone: ValueProvider?
        ) : Runnable {
            override fun run() {
                card.getLocationInWindow(left)
                coverView.getLocationInWindow(right)
                // Still at (0, 0) after the retry: the animation is given up and the views reset.
                if ((left[0] == 0 && left[1] == 0) || (right[0] == 0 && right[1] == 0)) {
                    finishAndReset(sourceView, card, finished, onDone)
                    return
                }
                if (card.width <= 0 || card.height <= 0) {
                    finishAndReset(sourceView, card, finished, onDone)
                    return
                }
                if (card.visibility != View.VISIBLE) {
                    card.visibility = View.VISIBLE
                }
                // Scroll is subtracted from both points, so it cancels out: the offset is always
                // the cover position minus the card position.
                val directions = intArrayOf(left[0] - parent.scrollX, left[1] - parent.scrollY)
                val targets = intArrayOf(right[0] - parent.scrollX, right[1] - parent.scrollY)
                // Pivot (0, 0) keeps the scaled card's top-left corner on the cover's. Example:
                // card at (100, 400) sized 800x400 and cover at (40, 900) sized 200x100 give
                // translation (-60, 500) and scale 0.25 on each axis.
                card.pivotX = 0f
                card.pivotY = 0f
                card.translationX = (targets[0] - directions[0]).toFloat()
                card.translationY = (targets[1] - directions[1]).toFloat()
                card.scaleX = coverView.width.toFloat() / card.width.toFloat()
                card.scaleY = coverView.height.toFloat() / card.height.toFloat()
                card.alpha = 0f
                // Over 200 ms, with a hardware layer, the card slides, grows and fades back to its
                // own layout.
                card.animate()
                    .translationX(0f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(
                        1f
                    )
                    .alpha(1f)
                    .setDuration(200L)
                    .setInterpolator(DockCardTransition.interpolator)
                    .withLayer()
                    .withEndAction { finishAndReset(sourceView, card, finished, onDone) }
                    .start()
            }
        }
    }

    /**
     * End listener for the plain fade; cancelAnimations detaches it before cancelling, so it only
     * fires on a finished fade.
     */
    private class FadeOutEndListener(
        private val finished: BooleanRef,
        private val primary: View,
        private val partner: View,
        private val done: ValueProvider
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            finishAndReset(primary, partner, finished, done)
        }
    }

    /**
     * Fallback for a pre-draw wait that never got to animate; it shares finished with the
     * animation it stands in for.
     */
    private class EndAnimationLambda(
        private val primary: View?,
        private val partner: View,
        private val finished: BooleanRef,
        private val done: ValueProvider? = null
    ) : ValueProvider {
        override fun invoke(): Any {
            finishAndReset(primary, partner, finished, done)
            return Unit
        }
    }

    /**
     * finished is shared between an animation and its fallback; the first caller resets the views
     * and runs done, and any later caller returns at once.
     */
    fun finishAndReset(
        primary: View?,
        partner: View?,
        finished: BooleanRef,
        done: ValueProvider? = null
    ) {
        if (finished.element) {
            return
        }
        finished.element = true
        resetViews(primary, partner)
        done?.invoke()
    }

    /**
     * A null context falls back to the main activity unless it is finishing or destroyed; with
     * neither, animations count as enabled, as does a missing preference.
     */
    fun isAnimEnabled(context: Context?): Boolean {
        val ctx = context ?: LauncherHelper.mainActivityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        if (ctx == null) {
            return true
        }
        return ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("desktop_dock_card_anim_enabled", true)
    }

    /**
     * Same once-only guard as finishAndReset, without touching any view.
     */
    fun runOnceGuard(finished: BooleanRef, action: ValueProvider?) {
        if (!finished.element) {
            finished.element = true
            action?.invoke()
        }
    }
}
