/*
 * Tells a hold apart from a tap on one view. Down resets holdFired, stores the start point and
 * schedules holdRunnable for 260 ms later. Moving past the touch slop cancels the hold. A mostly
 * horizontal drag is then released to an enclosing HorizontalScrollView. Up cancels the pending
 * hold and runs onTap only if holdFired is still false.
 */
package app.launcher.ui

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.widget.HorizontalScrollView
import app.callback.ValueProvider
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class HoldTapTouchListener(
    private val holdFired: Ref.BooleanRef,
    private val downX: Ref.FloatRef,
    private val downY: Ref.FloatRef,
    private val handler: Handler,
    private val holdRunnable: Runnable,
    private val touchSlop: Int,
    private val view: View,
    private val onTap: ValueProvider
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                holdFired.element = false
                downX.element = event.x
                downY.element = event.y
                // Removing any earlier post first leaves at most one hold pending.
                handler.removeCallbacks(holdRunnable)
                handler.postDelayed(holdRunnable, 260L)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX.element
                val dy = event.y - downY.element
                // Squared distances avoid a square root. With touchSlop 8 the limit is 64, and a
                // move of (6, 6) gives 72, which counts as a drag.
                if (dx * dx + dy * dy > touchSlop * touchSlop) {
                    handler.removeCallbacks(holdRunnable)
                    // A horizontal drag lets the nearest HorizontalScrollView intercept. Returning
                    // false stops this view from consuming the move. A vertical drag past the slop
                    // only cancels the hold and is still consumed.
                    if (abs(dx) > abs(dy)) {
                        var p: ViewParent? = view.parent
                        while (p != null) {
                            if (p is HorizontalScrollView) {
                                p.requestDisallowInterceptTouchEvent(false)
                                return false
                            }
                            p = p.parent
                        }
                        return false
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(holdRunnable)
                if (!holdFired.element) {
                    // The tap runs even after a drag, as long as the hold never fired.
                    onTap.invoke()
                }
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(holdRunnable)
                return true
            }

            else -> return false
        }
    }
}
