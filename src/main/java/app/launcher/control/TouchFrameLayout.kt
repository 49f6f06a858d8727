/*
 * A FrameLayout that passes every touch to ClickSoundPlayer.handleTouch, which plays the click on
 * finger-down, before normal dispatch.
 */
package app.launcher.control

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class TouchFrameLayout(context: Context) : FrameLayout(context, null) {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val context1 = context
        ClickSoundPlayer.handleTouch(context1, this, ev)
        return super.dispatchTouchEvent(ev)
    }
}
