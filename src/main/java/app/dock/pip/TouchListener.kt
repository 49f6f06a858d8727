/*
 * Provides touch behaviors by kind: nested scroll handling, event blocking, press feedback and a
 * cast surface handoff. Kinds 0 and 2 stop parents from intercepting while a gesture is down or
 * moving. Kind 1 consumes every event, kind 3 scales the view while pressed, and any other kind
 * defers to InstrumentCastCenterHost.
 */
package app.dock.pip

import android.view.MotionEvent
import android.view.View
import app.launcher.ui.AnimationInterpolators
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCenterHost

class TouchListener(val kind: Int) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (kind) {
            0 -> {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> v.parent?.requestDisallowInterceptTouchEvent(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
                }
                // Returning false leaves the event for the view's own handling.
                return false
            }
            1 -> return true
            2 -> {
                // Every ancestor is set explicitly on each event, and any action other than DOWN
                // or MOVE releases them.
                val disallow = event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE
                var p = v.parent
                while (p != null) {
                    p.requestDisallowInterceptTouchEvent(disallow)
                    p = (p as? View)?.parent
                }
                return false
            }
            3 -> {
                val interp = AnimationInterpolators.pressInterpolator
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // On press, the view shrinks to 96% in 80 ms, but only when press scaling
                        // is enabled for it and the view is enabled. On release or cancel, full
                        // scale is restored in 90 ms whenever the scale differs from 1.
                        if (AnimationInterpolators.isPressScaleEnabled(v) && v.isEnabled) {
                            v.animate().cancel()
                            v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80L).setInterpolator(interp).start()
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (v.scaleX != 1.0f || v.scaleY != 1.0f) {
                            v.animate().cancel()
                            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(90L).setInterpolator(interp).start()
                        }
                    }
                }
                return false
            }
            else -> return InstrumentCastCenterHost.onSurfaceTouch(v, event)
        }
    }
}
