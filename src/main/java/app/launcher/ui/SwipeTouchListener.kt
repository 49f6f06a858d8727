package app.launcher.ui

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * down holds the x and y of the last down event, so it needs at least two slots.
 */
class SwipeTouchListener(private val down: FloatArray, private val touchSlop: Int) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            0 -> {
                down[0] = event.x
                down[1] = event.y
                // Keep the parent from intercepting while this view can scroll sideways
                if (view.canScrollHorizontally(1) || view.canScrollHorizontally(-1)) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            // Up and cancel end the gesture, so the parent may intercept again.
            1, 3 -> {
                view.parent?.requestDisallowInterceptTouchEvent(false)
            }
            2 -> {
                // touchSlop stops small jitter from handing off the gesture. With dx 3, dy 5 and
                // slop 8 the gesture stays with this view.
                val dx = abs(event.x - down[0])
                val dy = abs(event.y - down[1])
                // A mostly vertical drag hands the gesture back to the parent
                if (dy > dx && dy > touchSlop) {
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        // Returning false lets the view handle the touch itself. This listener only controls
        // parent interception.
        return false
    }
}
