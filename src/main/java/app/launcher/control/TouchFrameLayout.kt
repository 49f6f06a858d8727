package app.launcher.control

import android.content.Context
import android.support.v4.media.session.TouchFeedback
import android.view.MotionEvent
import android.widget.FrameLayout

class TouchFrameLayout(context: Context) : FrameLayout(context, null) {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Feedback runs before children see the event, whether or not they consume it.
        val context1 = context
        TouchFeedback.handleTouch(context1, this, ev)
        return super.dispatchTouchEvent(ev)
    }
}
