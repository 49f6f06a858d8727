package com.fenvevia.qiangu.launcher.nav

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.launcher.ActivityLauncher
import app.launcher.nav.ReorderDragController
import com.fenvevia.qiangu.launcher.vehicle.VehicleDriveSidePrefs

/**
 * The nav-bar item row. Outside edit mode touches go to the children; in edit mode a down on a
 * keyed item starts a drag in [reorderController], moves past a neighbour's centre swap the two,
 * and up or cancel settles the item and saves a changed order.
 */
class NavBarReorderRowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    var reorderController: ReorderDragController? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val ctrl = reorderController ?: return super.onInterceptTouchEvent(ev)
        if (!ctrl.editMode) return super.onInterceptTouchEvent(ev)
        if (ctrl.draggedView != null) return true
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) return super.onInterceptTouchEvent(ev)
        val hit = findItemAt(ctrl, ev.rawX, ev.rawY) ?: return super.onInterceptTouchEvent(ev)
        ctrl.downX = ev.rawX
        ctrl.downY = ev.rawY
        ctrl.startDrag(hit)
        parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val ctrl = reorderController
        val dragged = ctrl?.draggedView
        if (ctrl == null || !ctrl.editMode || dragged == null) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!ctrl.dragActive && ctrl.isDragBeyondSlop(event.rawX, event.rawY)) {
                    ctrl.dragActive = true
                    // Grab offset from the item's left edge, so it keeps its grab point.
                    ctrl.dragOffset = event.rawX - ReorderDragController.getScreenX(dragged)
                }
                if (ctrl.dragActive) {
                    val dragCenterX = event.rawX - ctrl.dragOffset + dragged.width / 2f
                    val index = indexOfChild(dragged)
                    val right = ctrl.findVisibleNeighbor(index, 1)?.takeIf { ctrl.getItemKey(it) != null }
                    val left = ctrl.findVisibleNeighbor(index, -1)?.takeIf { ctrl.getItemKey(it) != null }
                    // At most one swap per move.
                    val other = when {
                        right != null && dragCenterX > ReorderDragController.getCenterX(right) -> right
                        left != null && dragCenterX < ReorderDragController.getCenterX(left) -> left
                        else -> null
                    }
                    if (other != null) {
                        ctrl.swapItems(dragged, other, event.rawX)
                        performSwapHaptic(ctrl, dragged)
                    } else {
                        dragged.translationX = event.rawX - ctrl.dragOffset - ReorderDragController.getScreenX(dragged)
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                ctrl.removePreDrawListener()
                parent?.requestDisallowInterceptTouchEvent(false)
                // Order is saved only when it differs from the drag-start snapshot.
                if (ctrl.savedOrder.isNotEmpty() && ctrl.savedOrder != ctrl.captureOrder()) {
                    ActivityLauncher.saveNavOrder(
                        context,
                        VehicleDriveSidePrefs.toStoredNavOrderKeys(context, ctrl.captureOrder()),
                    )
                    ctrl.onOrderChanged?.invoke()
                }
                ctrl.settling = true
                dragged.animate().translationX(0f).translationZ(0f)
                    .setDuration(180).setInterpolator(ctrl.interpolator)
                    .withEndAction { ctrl.settling = false }
                    .start()
                ctrl.draggedView = null
                ctrl.dragActive = false
                ctrl.savedOrder = emptyList()
                ctrl.dragOffset = 0f
                ctrl.startTime = 0L
                // Still in edit mode, so the item keeps its highlight.
                ctrl.highlightItems()
                return true
            }

            else -> return true
        }
    }

    // The visible keyed item under the raw point, skipping the row's fixed view.
    private fun findItemAt(ctrl: ReorderDragController, rawX: Float, rawY: Float): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.VISIBLE || child.id == 2131296970) continue
            val left = ReorderDragController.getScreenX(child)
            val loc = IntArray(2)
            child.getLocationOnScreen(loc)
            val top = loc[1] - child.translationY
            if (rawX < left || rawX >= left + child.width || rawY < top || rawY >= top + child.height) continue
            if (ctrl.getItemKey(child) == null) continue
            return child
        }
        return null
    }

    // A haptic tick per swap, at most one every 120 ms; startTime holds the last tick.
    private fun performSwapHaptic(ctrl: ReorderDragController, view: View) {
        val now = SystemClock.uptimeMillis()
        if (now - ctrl.startTime < 120L) return
        ctrl.startTime = now
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
