package app.touch

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import app.overlay2.TimeOverlay
import kotlin.math.abs

/**
 * Touch handling of the rest screen: any touch keeps it from passing through, and a tap (up within
 * the touch slop of where it went down) dismisses it. [kind] 1 is the full-screen rest screen.
 */
internal class TimeOverlayTouchListener(val kind: Int, val overlay: TimeOverlay) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                overlay.activePointerId = event.getPointerId(0)
                overlay.touchStartX = event.rawX
                overlay.touchStartY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                val tap = event.getPointerId(event.actionIndex) == overlay.activePointerId &&
                    abs(event.rawX - overlay.touchStartX) <= overlay.touchSlop &&
                    abs(event.rawY - overlay.touchStartY) <= overlay.touchSlop
                overlay.activePointerId = MotionEvent.INVALID_POINTER_ID
                if (tap && kind == 1) overlay.dismiss()
            }
            MotionEvent.ACTION_CANCEL -> overlay.activePointerId = MotionEvent.INVALID_POINTER_ID
        }
        return true
    }
}
