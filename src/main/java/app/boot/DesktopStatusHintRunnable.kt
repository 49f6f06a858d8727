/*
 * Shows a desktop status hint, with a title and hint text, either inside the main activity or as
 * an overlay, then may schedule its hiding. Unless forced, it does nothing while AppBackgrounds is
 * showing or an overlay is active. A live activity that is ready, shown and focused gets the hint
 * in-activity. Otherwise, when showBanner is set, the activity's banner is hidden and an overlay
 * is shown instead. Any exception is caught and logged rather than thrown.
 */
package app.boot

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import app.rentalor.TaskRunnable
import app.launcher.ui.OverlayStateHelper
import com.google.android.material.card.MaterialCardView

class DesktopStatusHintRunnable(
    private val force: Boolean,
    private val title: String,
    private val hint: String,
    private val showHint: Boolean,
    private val showBanner: Boolean,
    private val context: Context,
    private val durationMs: Long,
) : Runnable {
    override fun run() {
        val result = Result.runCatching {
            if (force || (!AppBackgrounds.isShowing() && !OverlayStateHelper.overlayActive)) {
                ComponentMonitor.cancelPending()
                // A finishing or destroyed activity is treated the same as no activity.
                val activity = LauncherHelper.mainActivityRef?.get()
                    ?.takeIf { !it.isFinishing && !it.isDestroyed }
                if (activity != null && activity.isDesktopReady() && activity.isDesktopShown() &&
                    activity.hasWindowFocus()
                ) {
                    ComponentMonitor.hideOverlay()
                    ComponentMonitor.attach(activity)
                    ComponentMonitor.showInActivity(activity, title, hint, showHint)
                } else if (showBanner) {
                    // Reached when the activity is missing, unready, hidden or unfocused; only a
                    // ready and shown activity has its banner card hidden and its click listener
                    // removed before the overlay appears.
                    if (activity != null && activity.isDesktopReady() && activity.isDesktopShown()) {
                        val banner = activity.binding().desktopStatusHintBanner
                        val card = banner.card as MaterialCardView
                        card.setOnClickListener(null)
                        card.visibility = View.GONE
                        (banner.progress as ProgressBar).visibility = View.GONE
                    }
                    ComponentMonitor.showOverlay(context, title, hint, showHint)
                }
                // With durationMs of 0 or less no hide is scheduled and the hint stays up.
                if (durationMs > 0L) {
                    // Pre-increment gives each scheduled hide a fresh token, and the task is kept
                    // in hideTask as well as posted on the handler.
                    val token = ++ComponentMonitor.hideToken
                    val task = TaskRunnable(token, 14)
                    ComponentMonitor.hideTask = task
                    ComponentMonitor.handler.postDelayed(task, durationMs)
                }
            }
        }
        result.exceptionOrNull()?.let { error -> Log.w("DesktopStatusHint", "show failed", error) }
    }
}
