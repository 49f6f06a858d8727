/*
 * A LinearLayout for PIP rail items that lets a DragReorderController run long-press drag
 * reordering. On touch down it finds the item under the finger and posts the controller's
 * hideRunnable after 1000 ms; a move past slop, a lift or a cancel revokes it. While the
 * controller is dragging, the layout intercepts every event and onTouchEvent moves the dragged
 * view and swaps it with neighbours. On release it saves the order to the pip_rail_order
 * preference and animates the view back. All drag state lives on the controller, and without one
 * the layout behaves as a plain LinearLayout.
 */
package app.pip

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.widget.LinearLayout
import app.launcher.ui.LauncherSettings
import app.widget.AnimationUpdateListener

class PipRailLayout(
    context: Context, attrs: AttributeSet?, defStyle: Int,
) : LinearLayout(context, attrs, defStyle) {

    /**
     * When null, every touch override falls through to plain LinearLayout behaviour.
     */
    internal var reorderController: DragReorderController? = null

    // While dragging or holding an item, parents may not take over the gesture.
    override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
        if (disallow && reorderController != null) {
            val ctrl = reorderController!!
            // Only requests to block interception are swallowed during a drag or hover; requests
            // with false always reach the parents.
            if (ctrl.dragging || ctrl.hoverView != null) return
        }
        super.requestDisallowInterceptTouchEvent(disallow)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // This sees every event, even ones a child consumes, so active and the long-press cancel
        // stay current here; onInterceptTouchEvent repeats the same move and cancel handling.
        val ctrl = reorderController
        if (ctrl != null) {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                ctrl.active = true
            } else if (ev.actionMasked == MotionEvent.ACTION_UP ||
                ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                ctrl.active = false
            }
            // While dragging these updates are skipped, because onTouchEvent owns the gesture
            // then.
            if (!ctrl.dragging) {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        ctrl.touchX = ev.rawX; ctrl.touchY = ev.rawY
                        if (ctrl.hoverView != null && ctrl.exceedsSlop(ev.rawX, ev.rawY)) ctrl.cancelHide()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> ctrl.cancelHide()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val ctrl = reorderController ?: return super.onInterceptTouchEvent(ev)

        // Once dragging starts, every later event goes to this layout's onTouchEvent rather than
        // to children.
        if (ctrl.dragging) return true

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                ctrl.cancelHide()
                ctrl.active = true
                ctrl.downX = ev.rawX; ctrl.downY = ev.rawY
                ctrl.touchX = ev.rawX; ctrl.touchY = ev.rawY
                // Find the item under the finger and arm the long press
                val rawX = ev.rawX; val rawY = ev.rawY
                var target: Pair<String, View>? = null
                // Hit testing uses raw screen coordinates with left and top inclusive and right
                // and bottom exclusive; for example, left 100 and width 80 means rawX 179.5 hits
                // and 180 does not. The first hit view with a key wins, and views without a key
                // are skipped.
                for (v in DockManager.getVisibleViews()) {
                    val l = DragReorderController.getScreenLeft(v)
                    val t = DragReorderController.getScreenTop(v)
                    if (rawX >= l && rawX < l + v.width && rawY >= t && rawY < t + v.height) {
                        val key = DockManager.keyForView(v) ?: continue
                        target = Pair(key, v); break
                    }
                }
                if (target != null) {
                    ctrl.hoverKey = target.first; ctrl.hoverView = target.second
                    // The long press fires only if cancelHide is not called by a move past slop,
                    // an up or a cancel within 1000 ms.
                    ctrl.handler.postDelayed(ctrl.hideRunnable, 1000L)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> ctrl.cancelHide()
            MotionEvent.ACTION_MOVE -> {
                ctrl.touchX = ev.rawX; ctrl.touchY = ev.rawY
                if (ctrl.hoverView != null && ctrl.exceedsSlop(ev.rawX, ev.rawY)) ctrl.cancelHide()
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val ctrl = reorderController
        // Events are handled here only while dragging with a drag view; otherwise they go to
        // LinearLayout.
        if (ctrl != null && ctrl.dragging && ctrl.dragView != null) {
            val dv = ctrl.dragView!!
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    if (!ctrl.reordered) {
                        val dx = event.rawX - ctrl.downX; val dy = event.rawY - ctrl.downY
                        // Comparing squares avoids a square root: with touchSlop 8 the limit is
                        // 64, so dx 5 and dy 6 (61) leave the view in place, while dx 6 and dy 6
                        // (72) start reordering. The offsets keep the finger on the same spot of
                        // the view, and translationZ lifts it.
                        if (dx * dx + dy * dy > ctrl.touchSlop * ctrl.touchSlop) {
                            ctrl.reordered = true
                            ctrl.dragOffsetX = event.rawX - DragReorderController.getScreenLeft(dv)
                            ctrl.dragOffsetY = event.rawY - DragReorderController.getScreenTop(dv)
                            dv.translationZ = ctrl.scrollMargin
                        }
                    }
                    // At most one swap happens per move, and the previous neighbour is tried only
                    // when no swap with the next one took place; the index in currentOrder is
                    // looked up on every move.
                    if (ctrl.reordered) {
                        // Try swapping with the next neighbour first, then the previous one
                        val rawX = event.rawX; val rawY = event.rawY
                        val fromKey = ctrl.dragKey
                        if (fromKey != null) {
                            val idx = ctrl.currentOrder.indexOf(fromKey)
                            if (idx >= 0) {
                                val fwd = ctrl.findNeighbor(idx, 1)
                                if (fwd != null && ctrl.shouldSwap(dv, fwd.second)) ctrl.swapItems(fromKey, fwd.first, dv, rawX, rawY)
                                else {
                                    val bwd = ctrl.findNeighbor(idx, -1)
                                    if (bwd != null && ctrl.shouldSwap(dv, bwd.second)) ctrl.swapItems(fromKey, bwd.first, dv, rawX, rawY)
                                }
                            }
                        }
                        ctrl.placeView(dv, event.rawX, event.rawY)
                    }
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Ending the drag clears the dragging flag and walks every ancestor to allow
                    // interception again, then restores the view's foreground, interactivity and
                    // the other items' translations.
                    ctrl.removePreDrawListener()
                    ctrl.cancelHide()
                    ctrl.dragging = false
                    run { var p: ViewParent? = ctrl.container.parent
                        while (p != null) { p.requestDisallowInterceptTouchEvent(false); p = p.parent } }
                    dv.foreground = null
                    DragReorderController.setSubtreeInteractive(dv, false)
                    DockManager.resetTranslationExcept(dv)
                    // Persist the new order, followed by the default items not shown
                    if (ctrl.currentOrder != ctrl.defaultOrder) {
                        run { val ctx = ctrl.activity; val cur = ctrl.currentOrder
                            if (cur.isNotEmpty()) { val toPersist = cur.toHashSet()
                                val defA = MotionInjector.defaultOrder(ctx); val defSet = ArrayList<String>()
                                for (k in defA) { if (!toPersist.contains(k)) defSet.add(k) }
                                LauncherSettings.prefs(ctx).edit()
                                    .putString("pip_rail_order", (cur + defSet).joinToString(","))
                                    .apply() } }
                    }
                    // The view eases back to zero translation and elevation over 180 ms, and every
                    // drag field is reset so the next gesture starts fresh.
                    dv.animate().translationX(0f).translationY(0f).translationZ(0f)
                        .setDuration(180).setInterpolator(ctrl.interpolator)
                        .setUpdateListener(AnimationUpdateListener(dv, 4)).start()
                    ctrl.dragKey = null; ctrl.dragView = null; ctrl.defaultOrder = emptyList(); ctrl.currentOrder = emptyList()
                    ctrl.reordered = false; ctrl.dragOffsetX = 0f; ctrl.dragOffsetY = 0f; ctrl.lastHapticTime = 0L
                    return true
                }
            }
            return true
        }
        return super.onTouchEvent(event)
    }
}
