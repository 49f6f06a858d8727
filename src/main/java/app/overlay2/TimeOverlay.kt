/*
 * Shows a full-screen black clock overlay through a WindowManager. It fades in a panel with the
 * date, the time and a hint, and updates the time on the main-thread handler on whole-second
 * boundaries. The view fields are assigned from outside. removeOverlay clears every view and flag,
 * and it is reached from dismiss after a fade, or from relayout and updateLayout once the root
 * view has lost its parent. The flags shown, dismissing and active gate each entry point, and
 * onDismiss fires at most once per shown period unless skipDismissCallback is set.
 */
package app.overlay2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.TextView
import app.boot.AppContextHolder
import app.boot.ForceLandscape
import app.boot.LanguageManager
import app.boot.LunarDateFormatter
import app.fileimport.CustomFontManager
import com.fenvevia.qiangu.launcher.R
import java.util.Date

internal class TimeOverlay(
    val context: Context,
    val windowManager: WindowManager
) {

    var rootView: View? = null
    var titleView: View? = null
    var subtitleView: View? = null
    var footerView: View? = null
    var bottomView: View? = null
    var extraView: View? = null
    var panel: View? = null
    var dateText: TextView? = null
    var timeText: TextView? = null
    var hintText: TextView? = null

    var shown = false
    var dismissing = false
    var active = false
    var skipDismissCallback = false
    var relayoutPending = false
    var exiting = false
    var activePointerId = MotionEvent.INVALID_POINTER_ID
    var generation = 0
    var pendingAction: Runnable? = null
    var animator: ValueAnimator? = null
    val handler = Handler(Looper.getMainLooper())
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    var touchStartX = 0f
    var touchStartY = 0f
    val hideTask = Runnable { dismiss() }
    /**
     * Drops any further queued copy of itself, then restores the full overlay only if it is still
     * shown, not dismissing and not already active.
     */
    val delayedShowTask: Runnable = Runnable {
        handler.removeCallbacks(delayedShowTask)
        if (!shown || dismissing || active) return@Runnable
        hideLabels()
        show()
    }
    val clockTickTask: Runnable = Runnable {
        if (!shown || dismissing) return@Runnable
        updateDateTime(Date())
        // Reschedules for the next whole second. If the millisecond part is 750, the delay is 1000
        // − 750 = 250 ms. At 995 the 5 ms result is raised to 20 ms by coerceIn, and at 0 it waits
        // the full 1000 ms.
        handler.postDelayed(clockTickTask, (1000L - System.currentTimeMillis() % 1000L).coerceIn(20L, 1000L))
    }

    var onDismiss: (() -> Unit)? = null

    /**
     * Marks the overlay active, paints the root black, applies fonts and the hint text, starts the
     * clock, and fades the panel and hint to full opacity over 280 ms. It does not check shown
     * itself.
     */
    fun show() {
        active = true

        rootView?.setBackgroundColor(Color.BLACK)

        panel?.let(CustomFontManager::applyFontOnMainThread)
        hintText?.let(CustomFontManager::applyFontOnMainThread)

        val localizedContext = AppContextHolder.ContextUtils.localize(context)
        hintText?.text = localizedContext.getString(R.string.bypass_sensor_hint, "1")
        updateDateTime(Date())

        // First tick lands on the next full second
        handler.removeCallbacks(clockTickTask)
        handler.postDelayed(clockTickTask, (1000L - System.currentTimeMillis() % 1000L).coerceIn(20L, 1000L))

        // A relayout asked for while inactive is carried out now. relayout can tear the overlay
        // down and clear shown, so the method returns before animating in that case.
        if (relayoutPending) {
            relayoutPending = false
            relayout()
            if (!shown) return
        }

        panel?.animate()?.cancel()
        panel?.animate()?.alpha(1f)?.setDuration(280)?.start()
        hintText?.animate()?.cancel()
        hintText?.animate()?.alpha(1f)?.setDuration(280)?.start()
    }

    /**
     * Stops timers and pending work first. An attached root then fades to 0 over 180 ms and is
     * removed when the animation ends, while a detached root is removed at once. The dismissing
     * flag blocks re-entry.
     */
    fun dismiss() {
        if (!shown || dismissing) return
        dismissing = true
        cancelHide()
        handler.removeCallbacks(clockTickTask)
        handler.removeCallbacks(delayedShowTask)

        pendingAction?.let { rootView?.removeCallbacks(it) }
        pendingAction = null
        cancelAnimator()

        val localRootView = rootView
        if (localRootView != null && localRootView.parent != null) {
            localRootView.animate().cancel()
            localRootView.animate()
                .alpha(0f)
                .setDuration(180)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) = removeOverlay()
                })
                .start()
            return
        }
        removeOverlay()
    }

    fun updateDateTime(date: Date) {
        val time = LunarDateFormatter.TIME_FORMAT.format(date)
        timeText?.text = time

        val dateText = buildString {
            append(LunarDateFormatter.formatDate(context, date))

            val currentLanguage = LanguageManager.resolveCurrentLanguage(AppContextHolder.ContextUtils, context)
            // The lunar date is appended after two spaces only when the resolved language is ZH
            // and the lunar text is not blank.
            if (currentLanguage == AppContextHolder.ZH) {
                val lunarText = LunarDateFormatter.formatLunarDateFromDate(context, date)
                if (!lunarText.isBlank()) {
                    append("  ")
                    append(lunarText)
                }
            }
        }

        this.dateText?.text = dateText
    }

    fun hideLabels() {
        cancelAnimator()
        titleView?.visibility = View.GONE
        subtitleView?.visibility = View.GONE
        footerView?.visibility = View.INVISIBLE
        bottomView?.visibility = View.INVISIBLE
        extraView?.visibility = View.INVISIBLE
    }

    /**
     * Removes and re-adds the root view with its current layout params. Before show has made the
     * overlay active, the request is only recorded in relayoutPending.
     */
    fun relayout() {
        if (!shown || dismissing) return

        if (!active) {
            relayoutPending = true
            return
        }

        val localRootView = rootView ?: return
        if (localRootView.parent == null) {
            removeOverlay()
            return
        }

        cancelHide()
        val layoutParams = localRootView.layoutParams as? WindowManager.LayoutParams ?: return
        // Window manager failures are swallowed. Opacity is then set directly instead of being
        // animated.
        runCatching {
            windowManager.removeViewImmediate(localRootView)
            windowManager.addView(localRootView, layoutParams)
            if (active && !dismissing) {
                panel?.animate()?.cancel()
                hintText?.animate()?.cancel()
                panel?.alpha = 1f
                hintText?.alpha = 1f
            }
        }
    }

    /**
     * Applies ForceLandscape to the existing params and updates the window in place, without the
     * remove and re-add that relayout performs.
     */
    fun updateLayout() {
        if (!shown || dismissing) return

        val localRootView = rootView ?: return
        if (localRootView.parent == null) {
            removeOverlay()
            return
        }

        val layoutParams = localRootView.layoutParams as? WindowManager.LayoutParams ?: return
        ForceLandscape.applyToWindow(context, layoutParams)
        runCatching {
            windowManager.updateViewLayout(localRootView, layoutParams)
        }
    }

    /**
     * The shown flag alone is not enough; the root must also still be attached to a window.
     */
    fun isShowing(): Boolean {
        return shown && rootView?.parent != null
    }

    fun removeOverlay() {
        val localRootView = rootView
        val shouldNotifyDismiss = shown && !skipDismissCallback

        cancelHide()
        localRootView?.setOnTouchListener(null)
        localRootView?.animate()?.setListener(null)
        localRootView?.animate()?.cancel()
        panel?.animate()?.cancel()
        hintText?.animate()?.cancel()

        generation += 1
        handler.removeCallbacks(clockTickTask)
        handler.removeCallbacks(delayedShowTask)

        pendingAction?.let { rootView?.removeCallbacks(it) }
        pendingAction = null
        cancelAnimator()
        rootView = null
        titleView = null
        subtitleView = null
        footerView = null
        bottomView = null
        extraView = null
        panel = null
        dateText = null
        timeText = null
        hintText = null
        active = false
        exiting = false
        dismissing = false
        relayoutPending = false

        // Only a shown root is detached. removeViewImmediate is tried first, and removeView is the
        // fallback if it throws.
        if (shown && localRootView != null) {
            runCatching {
                windowManager.removeViewImmediate(localRootView)
            }.recoverCatching {
                windowManager.removeView(localRootView)
            }
        }

        shown = false
        if (shouldNotifyDismiss) {
            onDismiss?.invoke()
        }
    }

    /**
     * Pushes the two views apart symmetrically from ±distance/2. With distance 100 and progress
     * 0.5 the offset is 25, giving left −75 and right 75. Progress is floored at 0.02, so at 0 the
     * views sit at ±51.
     */
    fun slideApart(leftView: View?, rightView: View?, distance: Float, progress: Float) {
        val offset = progress.coerceIn(0.02f, 1f) * distance * 0.5f
        leftView?.translationX = -distance * 0.5f - offset
        rightView?.translationX = distance * 0.5f + offset
    }

    /**
     * Clears the field first, then removes the listeners before cancelling, so the cancel does not
     * reach their cancel or end callbacks.
     */
    fun cancelAnimator() {
        animator?.let { currentAnimator ->
            animator = null
            currentAnimator.removeAllUpdateListeners()
            currentAnimator.removeAllListeners()
            currentAnimator.cancel()
        }
    }

    fun cancelHide() {
        handler.removeCallbacks(hideTask)
    }

    companion object {
        val LINEAR_INTERPOLATOR = LinearInterpolator()
    }
}
