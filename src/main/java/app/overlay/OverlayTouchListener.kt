/*
 * Drags the traffic-light overlay window by raw-screen finger deltas, pushing updated layout
 * params to the WindowManager on each move. On lift or cancel it saves the final position to
 * preferences, and the scheduler's begin and end calls bracket the whole gesture.
 */
package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import app.trafficlight.TrafficLightOverlay
import kotlin.math.roundToInt

/**
 * Touch handling of the floating overlays, selected by [kind]. Kind 2: dragging the traffic-light
 * overlay by its background; the controls stay shown while the finger is down and the position is
 * kept in "traffic_light_overlay_x/y" when it lifts.
 */
class OverlayTouchListener(val kind: Int, val target: Any) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (kind != 2) return false
        val overlay = target as TrafficLightOverlay
        val root = overlay.rootView ?: return false
        val params = overlay.layoutParams ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                overlay.lastTouchX = event.rawX
                overlay.lastTouchY = event.rawY
                overlay.scheduler.begin()
            }
            MotionEvent.ACTION_MOVE -> {
                // Raw screen coordinates stay fixed while the window moves. For example, a move
                // from 100.4 to 103.6 rounds to a shift of 3 pixels.
                val dx = (event.rawX - overlay.lastTouchX).roundToInt()
                val dy = (event.rawY - overlay.lastTouchY).roundToInt()
                // The last touch point is not updated when the delta rounds to zero, so small
                // motions build up until they reach a whole pixel.
                if (dx == 0 && dy == 0) return true
                overlay.lastTouchX = event.rawX
                overlay.lastTouchY = event.rawY
                params.x = (params.x + dx).coerceAtLeast(0)
                params.y = (params.y + dy).coerceAtLeast(0)
                // If the layout update fails, the failure is ignored and the drag goes on.
                runCatching { overlay.windowManager.updateViewLayout(root, params) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                overlay.context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                    .putInt("traffic_light_overlay_x", params.x)
                    .putInt("traffic_light_overlay_y", params.y)
                    .apply()
                overlay.scheduler.end()
            }
        }
        // Kind 2 returns true for every event, including down, so the view keeps getting the rest
        // of the gesture.
        return true
    }
}
