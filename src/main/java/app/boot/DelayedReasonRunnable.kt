/*
 * A Runnable whose behaviour depends on kind, and whose untyped fields are cast at run time, so
 * each kind must be paired with matching argument types or run throws ClassCastException. Kinds 0
 * and 1 both forward the fields to NavBarAcBridge.setPowerWhenReady. Any other kind treats them as
 * a DesktopClock, a date view, a root layout and a clock view. It then either shifts the clock
 * views or posts a GuardedRunnable on the root to try again.
 */
package app.boot

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.launcher.ui.DesktopClock
import app.launcher.ui.GuardedRunnable
import com.fenvevia.qiangu.launcher.OutlinedTextClock
import com.fenvevia.qiangu.launcher.OutlinedTextView

class DelayedReasonRunnable(
    private val level: Int,
    private val payload: Any,
    private val label: Any,
    private val extra: Any,
    private val context: Any,
    private val flag: Boolean,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            // Passes level - 1, so each hop that hands the level on steps it down by one.
            0 -> NavBarAcBridge.setPowerWhenReady(
                payload as String,
                label as String,
                extra as ThemeCallback,
                context as Context,
                flag,
                level - 1,
            )
            1 -> NavBarAcBridge.setPowerWhenReady(
                payload as String,
                label as String,
                extra as ThemeCallback,
                context as Context,
                flag,
                level - 1,
            )
            else -> {
                val desktopState = payload as DesktopClock
                val date = label as OutlinedTextView
                val root = extra as ConstraintLayout
                val clock = context as OutlinedTextClock
                // Acts only when the clock's generation still equals the level captured when this
                // was posted and it is still slid aside; otherwise the callback is stale and does
                // nothing.
                if (desktopState.generation == level && desktopState.slidAside) {
                    // A hidden or gone date view is not waited on; only a visible date with zero
                    // width counts as unmeasured.
                    val dateNotLaidOut = date.visibility == View.VISIBLE && date.width <= 0
                    // Retry on the next frame until every view has been measured.
                    if (root.width <= 0 || clock.width <= 0 || dateNotLaidOut) {
                        // The retry carries the same level, so a later generation change still
                        // turns it into a no-op.
                        root.post(GuardedRunnable(level, desktopState, flag, 1))
                    } else {
                        desktopState.shiftClockViews(flag)
                    }
                }
            }
        }
    }
}
