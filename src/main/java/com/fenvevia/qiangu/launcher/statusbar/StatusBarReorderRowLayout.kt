/*
 * Lets the user reorder status-bar slots by dragging them sideways, but only while an attached
 * reorder controller is in dragging mode. A down event on a slot is intercepted to start the drag:
 * its views are lifted and highlighted. Each later move first waits for the finger to pass the
 * touch slop, then rebuilds the slot list and swaps with one neighbour once the drag midpoint
 * crosses a boundary. Up or cancel saves the order if the slot keys changed, then animates the
 * views back. All drag state lives on the controller and is shared between the two touch methods.
 */
package com.fenvevia.qiangu.launcher.statusbar

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.launcher.nav.SwitchBinder
import app.settings.PermissionUtils
import com.fenvevia.qiangu.launcher.statusbar.StatusBarReorderController as ReorderDragController
import app.widget.CheckBoxHelper
import com.fenvevia.qiangu.launcher.R

class StatusBarReorderRowLayout(
    context: Context,
    attrs: AttributeSet?,
) : LinearLayout(context, attrs, 0) {

    /**
     * While null, or while the controller is not dragging, the row handles touches as a plain
     * LinearLayout.
     */
    internal var reorderController: ReorderDragController? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val ctrl = reorderController ?: return super.onInterceptTouchEvent(ev)
        if (!ctrl.dragging) return super.onInterceptTouchEvent(ev)
        // Once a drag is active, every later event is intercepted so that children never see it
        // and onTouchEvent handles it.
        if (ctrl.active) return true

        if (ev.actionMasked != MotionEvent.ACTION_DOWN) return super.onInterceptTouchEvent(ev)

        // The down point is stored in raw screen coordinates, so the slop test in onTouchEvent
        // measures from here.
        ctrl.touchDownX = ev.rawX
        ctrl.touchDownY = ev.rawY
        val hitView = findVisibleViewAtRawPoint(ctrl.row, ev.rawX, ev.rawY) ?: return super.onInterceptTouchEvent(ev)

        // 命中可拖拽槽位后进入拖拽状态
        ctrl.active = true
        // The whole slot that the controller returns for the hit child moves as one unit.
        ctrl.dragViews = ctrl.getSlotViews(hitView)
        ctrl.animating = false
        ctrl.dragOffset = 0f
        // Snapshot of slot keys at drag start; ACTION_UP compares against it to decide whether to
        // persist.
        ctrl.neighborViews = ctrl.collectSlotKeys()
        for (dv in ctrl.dragViews) {
            SwitchBinder.setDragging(dv, true)
            ReorderDragController.setChildrenInteractive(dv, true)
            // Each view gets its own mutated copy of the highlight when it has a constant state;
            // otherwise every view shares the same instance.
            dv.foreground = ctrl.highlight?.constantState?.newDrawable()?.mutate() ?: ctrl.highlight
            dv.translationZ = ctrl.maxLiftDistance.toFloat()
        }
        hitView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // Keeps ancestors from taking the gesture away during the drag.
        ctrl.row.parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val ctrl = reorderController
        if (ctrl == null || !ctrl.dragging || !ctrl.active || ctrl.dragViews.isEmpty()) {
            return super.onTouchEvent(event)
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!ctrl.animating) {
                    val dx = event.rawX - ctrl.touchDownX
                    val dy = event.rawY - ctrl.touchDownY
                    // Compares squared distances to avoid a square root: with slop 8, dx 6 and dy
                    // 6 give 72 > 64, so the drag starts.
                    if (dx * dx + dy * dy > ctrl.touchSlop * ctrl.touchSlop) {
                        ctrl.animating = true
                        // Offset from the first view's screen X to the finger, which keeps the
                        // grab point under the finger.
                        ctrl.dragOffset = event.rawX - ReorderDragController.getScreenX(ctrl.dragViews.first())
                        for (dv in ctrl.dragViews) {
                            dv.translationZ = ctrl.maxLiftDistance.toFloat()
                        }
                    }
                }
                if (ctrl.animating) {
                    val dragCenterX = event.rawX
                    val row = ctrl.row
                    val dragViewsLocal = ctrl.dragViews
                    if (dragViewsLocal.isNotEmpty()) {
                        // Rebuilt on every move because swaps change the child order.
                        val slots = mutableListOf<Slot>()
                        var i = 0
                        while (i < row.childCount) {
                            val child = row.getChildAt(i)
                            if (child == null || child.visibility != View.VISIBLE) { i++; continue }
                            // flex 按整个多视图逻辑块交换，所有子视图作为一个单元参与比较
                            if (child.id == R.id.ll_flex) {
                                slots.add(Slot("flex", CheckBoxHelper.toViewList(child)))
                            } else if (ReorderDragController.isWeightedView(child)) {
                                // 其他 weight 独立项不参与槽位交换
                            } else {
                                val key = ReorderDragController.getSlotKey(child)
                                if (key == null) { i++; continue }
                                val views = ctrl.getSlotViews(child)
                                slots.add(Slot(key, views))
                                // Skips past all views of this slot so they are not read again,
                                // e.g. a three-view slot found at index 2 resumes at 5.
                                i += views.size
                                continue
                            }
                            i++
                        }
                        val dragFirst = dragViewsLocal.first()
                        // The dragged slot is found by identity of its first view; -1 means no
                        // slot matched and no swap is tried.
                        val fromIdx = slots.indexOfFirst { it.views.first() == dragFirst }
                        val hysteresis = ctrl.hysteresis

                        run outer@ {
                            if (fromIdx < 0) return@outer
                            // 收集所有视图的屏幕 X 并集，计算有效中点
                            val dragMinX = if (dragViewsLocal.isNotEmpty()) {
                                val locs = IntArray(2)
                                var mn = Float.MAX_VALUE
                                var mx = Float.MIN_VALUE
                                for (v in dragViewsLocal) { v.getLocationOnScreen(locs); mn = minOf(mn, locs[0].toFloat()); mx = maxOf(mx, (locs[0] + v.width).toFloat()) }
                                (mn + mx) / 2f
                            } else 0f
                            var moved = false
                            // 向右寻找第一个含可见视图的槽位，判断是否交换
                            for (ti in fromIdx + 1 until slots.size) {
                                if (!ReorderDragController.hasVisibleViews(slots[ti].views)) continue
                                // 目标不可见则以拖拽项左边加部分宽度为界
                                val targetLeftBound = if (!ReorderDragController.hasVisibleViews(slots[ti].views)) {
                                    ReorderDragController.getMinScreenX(dragViewsLocal) + ReorderDragController.getSpan(dragViewsLocal) * 0.55f
                                } else {
                                    // The boundary lies halfway between the two centers, e.g. 160
                                    // and 260 give 210, and with hysteresis 10 the swap waits
                                    // until the midpoint passes 220.
                                    val ctrl2 = ReorderDragController.getCenterX(dragViewsLocal)
                                    val tCtr = ReorderDragController.getCenterX(slots[ti].views)
                                    (ctrl2 + tCtr) / 2f
                                }
                                if (dragMinX > targetLeftBound + hysteresis) {
                                    ctrl.swapSlots(slots[fromIdx], slots[ti], dragCenterX)
                                    performSwapHaptic(ctrl, dragViewsLocal.first())
                                    moved = true
                                }
                                break
                            }
                            // At most one swap per move event, so the left side is skipped after a
                            // right swap.
                            if (moved) return@outer
                            // 向左寻找第一个含可见视图的槽位，判断是否交换
                            for (ti in fromIdx - 1 downTo 0) {
                                if (!ReorderDragController.hasVisibleViews(slots[ti].views)) continue
                                // 目标不可见则以拖拽项左边加部分宽度为界
                                val targetRightBound = if (!ReorderDragController.hasVisibleViews(slots[ti].views)) {
                                    ReorderDragController.getMinScreenX(dragViewsLocal) + ReorderDragController.getSpan(dragViewsLocal) * 0.45f
                                } else {
                                    val tCtr = ReorderDragController.getCenterX(slots[ti].views)
                                    val ctrl2 = ReorderDragController.getCenterX(dragViewsLocal)
                                    (ctrl2 + tCtr) / 2f
                                }
                                // Mirror of the right-hand test: the midpoint must fall below the
                                // boundary minus hysteresis.
                                if (dragMinX < targetRightBound - hysteresis) {
                                    ctrl.swapSlots(slots[fromIdx], slots[ti], dragCenterX)
                                    performSwapHaptic(ctrl, dragViewsLocal.first())
                                }
                                break
                            }
                        }
                    }

                    // 拖拽后重新获取视图引用并更新 translationX
                    val dx = event.rawX
                    // Reads the position after any swap, so translationX = rawX − dragOffset −
                    // firstX, e.g. 300 − 20 − 250 = 30.
                    val firstX = ReorderDragController.getScreenX(ctrl.dragViews.first())
                    for (dv in ctrl.dragViews) {
                        dv.translationX = dx - ctrl.dragOffset - firstX
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                ctrl.removePreDrawListener()
                ctrl.active = false
                ctrl.row.parent?.requestDisallowInterceptTouchEvent(false)

                val dragViewsLocal = ctrl.dragViews
                // Persists only when the key order differs from the snapshot taken at drag start.
                if (ctrl.neighborViews != ctrl.collectSlotKeys()) {
                    PermissionUtils.saveSlotOrder(ctrl.context, ctrl.collectSlotKeys())
                }

                for (dv in dragViewsLocal) {
                    // Views animate back to rest over 180 ms using the controller's interpolator.
                    dv.animate().translationX(0f).translationZ(0f)
                        .setDuration(180).setInterpolator(ctrl.interpolator).start()
                }
                ctrl.neighborViews = emptyList()
                ctrl.dragViews = emptyList()
                ctrl.animating = false
                ctrl.dragOffset = 0f
                // Resetting to 0 lets the first swap haptic of the next drag fire without
                // throttling.
                ctrl.dragStartTime = 0L

                // If reorder mode is still on, the controller reapplies its highlight; otherwise
                // each dragged view loses its foreground and drag state.
                if (ctrl.dragging) {
                    ctrl.applyHighlight()
                } else {
                    for (dv in dragViewsLocal) {
                        dv.foreground = null
                        ReorderDragController.setChildrenInteractive(dv, false)
                        SwitchBinder.setDragging(dv, false)
                        SwitchBinder.reset(dv)
                    }
                }
                return true
            }

            else -> return true
        }
    }

    // 查找按下点所在的可拖拽子视图（跳过 flex、weight 项及无槽位 key 的视图）
    private fun findVisibleViewAtRawPoint(row: StatusBarReorderRowLayout, rawX: Float, rawY: Float): View? {
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            // Uses the same slot rules as the move handler, so only keyed, non-flex, non-weighted
            // children can start a drag.
            if (child.visibility != View.VISIBLE || child.id == R.id.ll_flex || ReorderDragController.isWeightedView(child)) continue
            val left = ReorderDragController.getScreenX(child)
            val loc = IntArray(2)
            child.getLocationOnScreen(loc)
            // Subtracting translationY makes the test use the view's laid-out vertical position.
            val top = loc[1] - child.translationY
            // Half-open bounds: a point exactly on the right or bottom edge misses.
            if (rawX < left || rawX >= left + child.width || rawY < top || rawY >= top + child.height) continue
            if (ReorderDragController.getSlotKey(child) == null) continue
            return child
        }
        return null
    }

    // 交换后触发震动反馈，120ms 内不重复
    private fun performSwapHaptic(ctrl: ReorderDragController, view: View) {
        val now = SystemClock.uptimeMillis()
        // dragStartTime holds the last haptic time here, e.g. swaps at 1000, 1080 and 1130 ms buzz
        // at 1000 and 1130 only.
        if (now - ctrl.dragStartTime < 120L) return
        ctrl.dragStartTime = now
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

}
