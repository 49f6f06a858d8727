/*
 * Drags the voice AC panel's overlay window and keeps all drag state in SwcVoiceAcPanel's shared
 * fields. Down records the touch point and the window position; a move past the touch slop
 * switches to dragging and repositions the window within clamped bounds; up or cancel either saves
 * the final position to shared preferences or, for a plain tap, can perform a click. Down and each
 * dragging move restart the panel's auto-hide timer.
 */
package app.steeringwheel

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.View

/**
 * 拖动语音空调面板悬浮窗并在松手时保存位置；未拖动时抬起可触发 performClick。
 */
class PanelDragListener(
    @JvmField val touchSlop: Int,
    @JvmField val clickOnRelease: Boolean,
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // If the overlay, its layout params or the window manager is missing, the event is not
        // consumed.
        val panel = SwcVoiceAcPanel.overlayView ?: return false
        val lp = SwcVoiceAcPanel.layoutParams ?: return false
        val wm = SwcVoiceAcPanel.windowManager ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                SwcVoiceAcPanel.dragging = false
                SwcVoiceAcPanel.pendingX = lp.x
                SwcVoiceAcPanel.pendingY = lp.y
                // Raw screen coordinates are used because the view moves with the window, so
                // offsets relative to the view would shift during the drag.
                SwcVoiceAcPanel.touchDownX = event.rawX
                SwcVoiceAcPanel.touchDownY = event.rawY
                SwcVoiceAcPanel.scheduleAutoHide()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = (event.rawX - SwcVoiceAcPanel.touchDownX).toInt()
                val dy = (event.rawY - SwcVoiceAcPanel.touchDownY).toInt()
                // Example: with a slop of 8, a dx of 5 stays a tap while 12 starts a drag; once
                // started, dragging lasts until release even if the finger returns.
                if (!SwcVoiceAcPanel.dragging &&
                    (kotlin.math.abs(dx) > touchSlop || kotlin.math.abs(dy) > touchSlop)
                ) {
                    SwcVoiceAcPanel.dragging = true
                }
                if (SwcVoiceAcPanel.dragging) {
                    val nx = SwcVoiceAcPanel.pendingX + dx
                    val ny = SwcVoiceAcPanel.pendingY + dy
                    lp.x = SwcVoiceAcPanel.clampX(panel, nx)
                    lp.y = SwcVoiceAcPanel.clampY(panel, ny)
                    try {
                        wm.updateViewLayout(panel, lp)
                    } catch (_: Throwable) {
                    }
                    SwcVoiceAcPanel.scheduleAutoHide()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasDragging = SwcVoiceAcPanel.dragging
                if (wasDragging) {
                    // Prefers the stored application context over the touched view's context.
                    val ctx = SwcVoiceAcPanel.appContext ?: v.context
                    val px = lp.x
                    val py = lp.y
                    ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("swc_voice_ac_panel_x", px)
                        .putInt("swc_voice_ac_panel_y", py)
                        .apply()
                    Log.i("SwcVoiceAcPanel", "saved position x=$px y=$py")
                    SwcVoiceAcPanel.dragging = false
                } else {
                    SwcVoiceAcPanel.dragging = false
                    // Cancel never clicks; only an undragged up does, and only when clickOnRelease
                    // is set.
                    if (clickOnRelease && event.actionMasked == MotionEvent.ACTION_UP) {
                        v.performClick()
                    }
                }
                return true
            }
        }
        return false
    }
}
