/*
 * Turns a one-second press on a tile into a drag that either swaps grid tiles or swaps whole rows,
 * then saves the result. observeTouchEvent and onInterceptTouchEvent track the finger and schedule
 * longPressTask on a main-thread handler. Once that task sets dragging, onInterceptTouchEvent
 * claims the gesture, and onTouchEvent moves the lifted view and tests its center against its
 * neighbours to call swapItems or moveRow. Both change items or rows first, then animate views
 * from their old screen positions on the next pre-draw pass. On up or cancel, a changed order or
 * row stack is written to shared preferences and onDragEnd runs; cancelDrag instead restores the
 * snapshots taken at drag start.
 */
package app.drag

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.GridLayout
import android.widget.SeekBar
import app.launcher.task.DockActionTask
import app.boot.GearboxStateStore
import app.launcher.nav.SavedTouchState
import app.boot.scaleDp
import androidx.core.content.ContextCompat
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderGridLayout
import kotlin.math.abs

/**
 * 顶部网格的拖拽排序控制器。
 *
 * 按下后长按 1 秒进入拖拽；拖动时与相邻格子交换位置，固定条目（SOC / JOURNEY）整行上下移动；
 * 抬指后持久化顺序与行结构，取消时恢复原顺序。
 */
internal class TopHubDragController(
    val context: Context,
    val container: TopHubReorderGridLayout,
    private val onDragEnd: DockActionTask,
) {
    // ── 拖拽状态 ─────────────────────────────────────────
    internal var dragging:    Boolean     = false
    /**
     * longPressTask sets this to true when the drag starts, so the slop test in onTouchEvent only
     * matters while it is still false.
     */
    private var moved:       Boolean     = false
    /**
     * isFixed(dragItem) picks the mode: a fixed item moves only vertically and swaps whole rows,
     * while any other item swaps with neighbouring tiles.
     */
    internal var dragItem:    GridDragState? = null
    internal var dragView:    View?       = null
    /**
     * Screen position of the last ACTION_DOWN; exceedsSlop and the slop test in onTouchEvent both
     * measure from here.
     */
    private var downRawX:    Float       = 0f
    private var downRawY:    Float       = 0f
    /**
     * Finger-to-tile offset taken at drag start; translation = raw - offset - untranslated keeps
     * the same point of the tile under the finger after its cell changes. Example: finger at 300
     * with tile left at 250 gives offset 50; the tile is then laid out at 400 and the finger is at
     * 320, so translationX = 320 - 50 - 400 = -130 and the tile is drawn at 270.
     */
    internal var offsetX:     Float       = 0f
    internal var offsetY:     Float       = 0f
    /**
     * Limits haptic ticks to one per 120 ms; reset to 0 whenever a drag ends.
     */
    private var lastHapticTime: Long     = 0L
    /**
     * Latest finger position, updated on down and on move before a drag; longPressTask has no
     * event of its own, so it reads the offsets from here.
     */
    private var lastRawX:    Float       = 0f
    private var lastRawY:    Float       = 0f
    /**
     * Checked by longPressTask so that a finger lifted before the 1000 ms delay does not start a
     * drag.
     */
    private var fingerDown:  Boolean     = false

    // ── 待拖拽状态（等待长按触发）────────────────────────
    var pendingItem: GridDragState? = null
    var pendingView: View?       = null

    /**
     * Item order of the container's children at drag start; on up it is compared with the current
     * child order to detect a moved child.
     */
    private var startOrder: List<GridDragState> = emptyList()
    /**
     * Copy of items at drag start; cancelDrag restores it, and on up a difference means the order
     * is saved.
     */
    var savedOrder: List<GridDragState> = emptyList()
    /**
     * Current logical order; swapItems replaces it, and getVisibleItemViews walks it to find
     * views.
     */
    var items: List<GridDragState> = emptyList()

    // ── 行结构 ───────────────────────────────────────────
    var rows:                  List<Slot> = emptyList()
    private var startRows:     List<Slot> = emptyList()
    private val highlight:     Drawable   = ContextCompat.getDrawable(context, 2131230880)!!
    /**
     * Standard touch slop in pixels, used squared in onTouchEvent and scaled by 0.35 in
     * exceedsSlop.
     */
    private val touchSlop:     Int        = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Z lift for the dragged view; clearTranslations sets Z back to 0 on every child.
     */
    private val elevation:     Float      = context.scaleDp(12.0f)
    private val density:       Float      = context.resources.displayMetrics.density

    /**
     * Main looper, so longPressTask runs on the UI thread; cancelLongPress removes it from this
     * handler.
     */
    private val handler  = Handler(Looper.getMainLooper())
    internal val interpolator  = DecelerateInterpolator(1.4f)

    /**
     * Margin added to every isPast* threshold, so a tile's center must pass the midpoint by 8 dp
     * before a swap; this stops a tile from swapping back and forth right at the boundary.
     */
    private val spacing: Float = context.scaleDp(8.0f)
    /**
     * Holds at most one pending pre-draw listener, shared by scheduleSwapAnimation and moveRow;
     * cancelPendingLayout removes it before a new one is added.
     */
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    /**
     * Receives the new items and rows; if it throws inside swapItems or moveRow, the previous list
     * is put back.
     */
    var orderListener: ((List<GridDragState>, List<Slot>) -> Unit)? = null

    // ── 长按触发 ─────────────────────────────────────────

    private val longPressTask = Runnable {
        val item = pendingItem ?: return@Runnable
        val child = pendingView ?: return@Runnable
        // The finger may have lifted without cancelLongPress running; in that case the pending
        // state is dropped and no drag starts.
        if (!fingerDown) {
            cancelLongPress()
            return@Runnable
        }
        cancelPendingLayout()
        dragging = true
        dragItem = item
        dragView = child
        moved    = true

        // No event is available here, so the offsets come from the last recorded raw position.
        offsetX = lastRawX - getUntranslatedX(child)
        offsetY = lastRawY - getUntranslatedY(child)

        // Any leftover translation is cleared so that the view starts the drag in its own layout
        // cell.
        child.translationX = 0f
        child.translationY = 0f

        child.translationZ = elevation
        child.foreground   = highlight

        // Snapshots that the up path compares against and that cancelDrag restores.
        startOrder = getCurrentItemOrder()
        savedOrder = items
        startRows  = rows

        // While the tile is held, its children stop taking clicks, and the parent is asked not to
        // intercept so that an ancestor does not take over the gesture.
        suspendChildInteraction(child, true)
        container.parent?.requestDisallowInterceptTouchEvent(true)
        performHapticFeedback(child)
        clearPending()
    }

    private fun cancelLongPress() {
        handler.removeCallbacks(longPressTask)
        clearPending()
    }

    private fun clearPending() {
        pendingItem = null
        pendingView = null
    }

    /** 撤销拖拽：清理状态，若顺序或行结构已变化则恢复并通知监听者。 */
    fun cancelDrag() {
        cancelPendingLayout()
        cancelLongPress()
        dragging = false
        container.parent?.requestDisallowInterceptTouchEvent(false)
        val child = dragView
        // Restoring needs a started drag (a dragView) and a change in items or rows; list equality
        // is structural. This is computed before clearTranslations runs.
        val revert = child != null && (items != savedOrder || rows != startRows)
        clearTranslations()
        if (child != null) {
            child.foreground = null
            suspendChildInteraction(child, false)
        }
        // The listener is expected to re-lay out the grid to the restored order; an exception from
        // it is swallowed.
        if (revert) {
            items = savedOrder
            rows = startRows
            try {
                orderListener?.invoke(items, rows)
            } catch (e: Throwable) {
                // 监听者失败时忽略，恢复的状态保持不变
            }
        }
        // This reset also clears fingerDown, which the ACTION_UP path leaves alone.
        dragItem       = null
        dragView       = null
        startOrder     = emptyList()
        savedOrder     = emptyList()
        startRows      = emptyList()
        moved          = false
        offsetX        = 0f
        offsetY        = 0f
        lastHapticTime = 0L
        fingerDown     = false
    }

    // ── Touch 处理 ───────────────────────────────────────

    /** 观察分发中的事件：记录手指状态，移动过远或抬指时取消待触发的长按。 */
    fun observeTouchEvent(ev: MotionEvent) {
        // Finger state is recorded even during a drag, before the early return below.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> fingerDown = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> fingerDown = false
        }
        // Once dragging, movement belongs to onTouchEvent and the slop checks no longer apply.
        if (dragging) return
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                lastRawX = ev.rawX
                lastRawY = ev.rawY
                if (pendingView != null && exceedsSlop(ev.rawX, ev.rawY)) {
                    cancelLongPress()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> cancelLongPress()
        }
    }

    /**
     * Returns true only while dragging, which routes later events to onTouchEvent; on down it only
     * schedules the long press and returns false, so children still receive the tap.
     */
    fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (dragging) return true
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new down cancels any long press still pending from an earlier one.
                cancelLongPress()
                fingerDown = true
                downRawX = ev.rawX
                downRawY = ev.rawY
                lastRawX = ev.rawX
                lastRawY = ev.rawY
                val rawX = ev.rawX
                val rawY = ev.rawY

                // 找到按下位置的可拖拽子 View；落在可点击控件或 SeekBar 上时不参与拖拽
                var candidate: Pair<GridDragState, View>? = null
                // Children are scanned in index order, and the first visible child under the point
                // that maps to a draggable item is chosen. The loop below climbs from the deepest
                // hit view up to that tile; a SeekBar, or a clickable or long-clickable view on
                // that path, rules the tile out, so its own controls keep working.
                for (i in 0 until container.childCount) {
                    val child = container.getChildAt(i)
                    if (child.visibility != View.VISIBLE) continue
                    if (!isInside(child, rawX, rawY)) continue
                    val item = getItemOf(child) ?: continue
                    var hit = findDeepestChildAt(child, rawX, rawY)
                    var interactive = false
                    while (hit != null && hit !== child) {
                        if (hit is SeekBar || hit.isClickable || hit.isLongClickable) {
                            interactive = true
                            break
                        }
                        hit = hit.parent as? View
                    }
                    if (interactive) continue
                    candidate = Pair(item, child)
                    break
                }
                if (candidate == null) return false
                pendingItem = candidate.first
                pendingView = candidate.second
                // Only one press is pending at a time, because cancelLongPress ran at the top of
                // this branch.
                handler.postDelayed(longPressTask, 1000L)
                false
            }

            MotionEvent.ACTION_MOVE -> {
                lastRawX = ev.rawX
                lastRawY = ev.rawY
                if (pendingView != null && exceedsSlop(ev.rawX, ev.rawY)) {
                    cancelLongPress()
                }
                false
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cancelLongPress()
                false
            }

            else -> false
        }
    }

    /**
     * Acts only while dragging with a dragView set, and then consumes every event; otherwise it
     * returns false.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragging) return false
        val child = dragView ?: return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!moved) {
                    val dx = event.rawX - downRawX
                    val dy = event.rawY - downRawY
                    // Squared distances avoid a square root; with a slop of 8 px, the squared
                    // movement must exceed 64.
                    if (dy * dy + dx * dx > touchSlop * touchSlop) {
                        moved   = true
                        offsetX = event.rawX - getUntranslatedX(child)
                        offsetY = event.rawY - getUntranslatedY(child)
                        child.translationZ = this.elevation
                    }
                }
                if (moved) {
                    val rawX = event.rawX
                    val rawY = event.rawY
                    // A fixed bar is tested only against the rows list: first the row below, then
                    // the row above only if no move happened. The tallest view of the neighbouring
                    // row is the reference for the midpoint test.
                    if (isFixed(dragItem)) {
                        val item = dragItem
                        if (item != null) {
                            // A fixed item that has no BarSlot in rows gives -1, and no row is
                            // moved.
                            val idx  = rows.indexOfFirst { it is BarSlot && it.id == item }
                            if (idx >= 0) {
                                val centerY = getScreenCenterY(child)
                                var rowMoved = false
                                if (rows.getOrNull(idx + 1) != null) {
                                    val ch = getRowChildren(idx + 1)
                                    val tc = ch.maxByOrNull { it.height } ?: ch.firstOrNull()
                                    if (tc != null && isPastBottom(child, tc, centerY)) {
                                        moveRow(idx, idx + 1, child, ch, rawX, rawY)
                                        rowMoved = true
                                    }
                                }
                                if (!rowMoved && rows.getOrNull(idx - 1) != null) {
                                    val ch = getRowChildren(idx - 1)
                                    val tc = ch.maxByOrNull { it.height } ?: ch.firstOrNull()
                                    if (tc != null && isPastTop(child, tc, centerY)) {
                                        moveRow(idx, idx - 1, child, ch, rawX, rawY)
                                    }
                                }
                            }
                        }
                    } else {
                        // A regular tile is tested right, then left, then the nearest tile below
                        // in its column, then the nearest above; at most one swap happens per move
                        // event.
                        val item = getItemOf(child)
                        if (item != null) {
                            val target = if (isFixed(item)) null else item
                            if (target != null) {
                                val curRow = getRow(child)
                                val curCol = getColumn(child)
                                // The center comes from the drawn screen position, which includes
                                // translation, while the isPast* thresholds use untranslated
                                // positions.
                                val centerX = getScreenX(child) + child.width / 2f
                                val centerY = getScreenCenterY(child)
                                val right = findViewAt(curRow, curCol + 1)
                                if (right != null && isPastRight(child, right, centerX)) {
                                    swapItems(target, right, child, rawX, rawY)
                                } else {
                                    val left = findViewAt(curRow, curCol - 1)
                                    if (left != null && isPastLeft(child, left, centerX)) {
                                        swapItems(target, left, child, rawX, rawY)
                                    } else {
                                        val next = findNextInColumn(curCol, curRow)
                                        if (next != null && isPastBottom(child, next, centerY)) {
                                            swapItems(target, next, child, rawX, rawY)
                                        } else {
                                            val prev = findPrevInColumn(curCol, curRow)
                                            if (prev != null && isPastTop(child, prev, centerY)) {
                                                swapItems(target, prev, child, rawX, rawY)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Fixed items are held to vertical motion, so translationX is forced to 0.
                    if (isFixed(dragItem)) {
                        child.translationX = 0f
                        child.translationY = event.rawY - offsetY - getUntranslatedY(child)
                        GearboxStateStore.refreshView(child)
                        return true
                    }
                    // The swaps above may have changed the layout cell, so the translation is
                    // recomputed from the untranslated position on every move.
                    child.translationX = event.rawX - offsetX - getUntranslatedX(child)
                    child.translationY = event.rawY - offsetY - getUntranslatedY(child)
                    GearboxStateStore.refreshView(child)
                }
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cancelPendingLayout()
                cancelLongPress()
                dragging = false
                container.parent?.requestDisallowInterceptTouchEvent(false)
                child.foreground = null
                suspendChildInteraction(child, false)

                // Three separate change checks: items against the start snapshot, rows against
                // theirs, and the container's current child order against startOrder.
                val orderChanged  = savedOrder != items
                val rowLayoutChanged = startRows != rows
                val children       = getCurrentItemOrder()
                val positionChanged = startOrder != children

                val ctx = context
                // saveTopHubOrder uses apply, while the row stack below is written with commit,
                // which blocks until it is stored.
                if (orderChanged) saveTopHubOrder(ctx, items)
                if (rowLayoutChanged) {
                    val json = rows.joinToString(",") { it.storageKey }
                    ctx.applicationContext.getSharedPreferences(
                        "launcher_prefs", Context.MODE_PRIVATE,
                    ).edit().putString("top_hub_row_stack", json).commit()
                }
                // onDragEnd runs only when at least one of the three checks found a change.
                if (orderChanged || rowLayoutChanged || positionChanged) {
                    onDragEnd.invoke()
                }

                // Runs after saving; it cancels every child animation, so tiles snap into their
                // cells.
                clearTranslations()

                // 清理拖拽状态
                dragItem       = null
                dragView       = null
                startOrder     = emptyList()
                savedOrder     = emptyList()
                startRows      = emptyList()
                moved          = false
                offsetX        = 0f
                offsetY        = 0f
                lastHapticTime = 0L
                true
            }

            else -> true
        }
    }

    // ── 内部工具 ─────────────────────────────────────────

    private fun exceedsSlop(rawX: Float, rawY: Float): Boolean {
        val dx = rawX - downRawX
        val dy = rawY - downRawY
        val threshold = (2f * density).coerceAtLeast(touchSlop * 0.35f)
        return abs(dx) > threshold || abs(dy) > threshold
    }

    /**
     * Uptime-based throttle: with swaps at 1000 ms and 1080 ms, the second one gives no tick.
     */
    private fun performHapticFeedback(child: View) {
        val now = SystemClock.uptimeMillis()
        if (now - lastHapticTime < 120L) return
        lastHapticTime = now
        child.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    /** 拖拽 View 的中心越过 [other] 的下沿分界（[other] 不可见时按自身 55% 高度）。 */
    private fun isPastBottom(view: View, other: View, y: Float): Boolean {
        if (!isVisibleInLayout(other)) {
            return y > getUntranslatedY(view) + view.height * 0.55f + spacing
        }
        // Both views visible: the threshold is the midpoint of the two untranslated centers plus
        // spacing. Example: centers at 100 and 300 with a spacing of 24 mean y must exceed 224.
        return y > (getUntranslatedCenterY(other) + getUntranslatedCenterY(view)) / 2f + spacing
    }

    /**
     * Mirror of isPastRight: x must fall below the midpoint minus spacing; for a hidden neighbour,
     * 45% of the view's own width is used instead.
     */
    private fun isPastLeft(view: View, other: View, x: Float): Boolean {
        if (!isVisibleInLayout(other)) {
            return x < getUntranslatedX(view) + view.width * 0.45f - spacing
        }
        return x < (getUntranslatedCenterX(view) + getUntranslatedCenterX(other)) / 2f - spacing
    }

    /**
     * Same as isPastBottom on the x axis; for a hidden neighbour, 55% of the view's own width plus
     * spacing is the limit.
     */
    private fun isPastRight(view: View, other: View, x: Float): Boolean {
        if (!isVisibleInLayout(other)) {
            return x > getUntranslatedX(view) + view.width * 0.55f + spacing
        }
        return x > (getUntranslatedCenterX(other) + getUntranslatedCenterX(view)) / 2f + spacing
    }

    /**
     * Mirror of isPastBottom: y must fall below the midpoint minus spacing.
     */
    private fun isPastTop(view: View, other: View, y: Float): Boolean {
        if (!isVisibleInLayout(other)) {
            return y < getUntranslatedY(view) + view.height * 0.45f - spacing
        }
        return y < (getUntranslatedCenterY(view) + getUntranslatedCenterY(other)) / 2f - spacing
    }

    /**
     * Row and column come from view tags, which default to 0, so an untagged view counts as cell
     * (0, 0).
     */
    private fun findViewAt(row: Int, col: Int): View? =
        getVisibleItemViews().firstOrNull { getRow(it) == row && getColumn(it) == col }

    /** 交换两个网格条目：优先直接互换 LayoutParams 与行列 tag，否则交由监听者重排。 */
    private fun swapItems(item: GridDragState, target: View, dragged: View, rawX: Float, rawY: Float) {
        // Fixed targets are rejected, so a tile never trades places with a bar; the two items
        // exchange their indices in items.
        val targetItem = getItemOf(target) ?: return
        if (isFixed(targetItem)) return
        val newOrder = items.toMutableList()
        val from = newOrder.indexOf(item)
        val to = newOrder.indexOf(targetItem)
        if (from < 0 || to < 0) return
        newOrder[from] = targetItem
        newOrder[to] = item

        // Screen positions are captured before any layout change, so the animation can start from
        // where the views are now drawn.
        val draggedX = getScreenX(dragged)
        val draggedY = getScreenY(dragged)
        val targetX = getScreenX(target)
        val targetY = getScreenY(target)
        val previous = items
        items = newOrder

        val draggedParams = dragged.layoutParams as? GridLayout.LayoutParams
        val targetParams = target.layoutParams as? GridLayout.LayoutParams
        val draggedRow = dragged.getTag(2131297543) as? Int
        val draggedCol = dragged.getTag(2131297542) as? Int
        val targetRow = target.getTag(2131297543) as? Int
        val targetCol = target.getTag(2131297542) as? Int
        // Direct path: when both views have GridLayout params and row and column tags, they swap
        // cells directly without calling the listener. Each view gets a copy of the other's params
        // rather than the same instance.
        if (draggedParams != null && targetParams != null &&
            draggedRow != null && draggedCol != null && targetRow != null && targetCol != null
        ) {
            dragged.layoutParams = copyLayoutParams(targetParams)
            target.layoutParams = copyLayoutParams(draggedParams)
            dragged.setTag(2131297543, targetRow)
            dragged.setTag(2131297542, targetCol)
            target.setTag(2131297543, draggedRow)
            target.setTag(2131297542, draggedCol)
            scheduleSwapAnimation(dragged, draggedX, draggedY, target, targetX, targetY, rawX, rawY)
            container.requestLayout()
            performHapticFeedback(dragged)
            return
        }

        // Other path: the listener rearranges the grid; if it throws, items is rolled back and no
        // animation or haptic runs.
        try {
            orderListener?.invoke(items, rows)
        } catch (e: Throwable) {
            items = previous
            return
        }
        scheduleSwapAnimation(dragged, draggedX, draggedY, target, targetX, targetY, rawX, rawY)
        container.requestLayout()
        performHapticFeedback(dragged)
    }

    /** 交换两行的位置，并在下一次布局后让被挤开的行从原位置平滑归位。 */
    private fun moveRow(from: Int, to: Int, view: View, rowViews: List<View>, rawX: Float, rawY: Float) {
        // Swaps two entries instead of shifting the rows between them; out-of-range indices or a
        // throwing listener leave rows unchanged.
        if (from == to) return
        val newRows = rows.toMutableList()
        if (from < 0 || from >= newRows.size || to < 0 || to >= newRows.size) return
        val moving = newRows[from]
        newRows[from] = newRows[to]
        newRows[to] = moving

        // The other row's screen positions are taken before the listener changes the layout, so
        // those views can animate from them.
        val before = rowViews.map { Triple(it, getScreenX(it), getScreenY(it)) }
        getScreenX(view)
        getScreenY(view)
        val previous = rows
        rows = newRows
        try {
            orderListener?.invoke(items, newRows)
        } catch (e: Throwable) {
            rows = previous
            return
        }

        // Running animations are cancelled so that they do not overwrite the translations set in
        // settle.
        view.animate().cancel()
        for ((rowView) in before) {
            rowView.animate().cancel()
        }
        val observer = container.viewTreeObserver
        // Puts the dragged view back under the finger relative to its new cell, then starts each
        // displaced view from its old screen position and animates it to zero over 280 ms.
        val settle = {
            view.translationX = if (isFixed(dragItem)) 0f else rawX - offsetX - getUntranslatedX(view)
            view.translationY = rawY - offsetY - getUntranslatedY(view)
            GearboxStateStore.refreshView(view)
            for ((rowView, oldX, oldY) in before) {
                rowView.translationX = oldX - getUntranslatedX(rowView)
                rowView.translationY = oldY - getUntranslatedY(rowView)
                rowView.animate().translationX(0f).translationY(0f).setDuration(280L)
                    .setInterpolator(interpolator).start()
            }
        }
        // With a dead observer, settle runs at once, before the new layout has been applied.
        if (!observer.isAlive) {
            settle()
        } else {
            cancelPendingLayout()
            // The listener removes itself first so it runs once, and returns true so the frame
            // still draws.
            val listener = ViewTreeObserver.OnPreDrawListener {
                cancelPendingLayout()
                settle()
                true
            }
            preDrawListener = listener
            observer.addOnPreDrawListener(listener)
            container.requestLayout()
        }
        performHapticFeedback(view)
    }

    /** 只有网格、第二行以及 SOC / JOURNEY 条目可以拖拽。 */
    private fun getItemOf(view: View): GridDragState? {
        // A view without an id is never draggable; other views map through
        // GridDragState.fromViewId.
        if (view.id == View.NO_ID) return null
        val item = GridDragState.fromViewId(view.id) ?: return null
        val placement = item.placement
        return if (placement == HubPlacement.GRID || placement == HubPlacement.SECONDARY_ROW ||
            item == GridDragState.SOC || item == GridDragState.JOURNEY
        ) item else null
    }

    /** 某一行的可见子 View：条形行为其单个 View，网格行为按顺序每 4 个一组。 */
    private fun getRowChildren(index: Int): List<View> {
        // For a grid row, the index skips 4 visible views for each GridSlot before it. Example:
        // rows [Bar, Grid, Bar, Grid] at index 3 has one grid row before it, so it drops 4 views
        // and takes the next 4.
        val slot = rows.getOrNull(index) ?: return emptyList()
        return when (slot) {
            is BarSlot -> listOfNotNull(container.findViewById<View>(slot.id.viewId))
                .filter { isVisibleInLayout(it) }
            GridSlot -> {
                val gridRowsBefore = rows.take(index).count { it is GridSlot }
                getVisibleItemViews().drop(gridRowsBefore * 4).take(4)
            }
        }
    }

    /**
     * Views are listed in items order; hidden or zero-width views are left out, which shifts the
     * 4-per-row grouping in getRowChildren.
     */
    private fun getVisibleItemViews(): List<View> =
        items.mapNotNull { container.findViewById<View>(it.viewId) }
            .filter { isVisibleInLayout(it) }

    /**
     * The dragged view jumps to the finger's position relative to its new cell. The other view
     * starts at its captured old screen position and animates to zero over 280 ms, refreshing on
     * every frame.
     */
    internal fun animateSwap(dragged: View, other: View, otherX: Float, otherY: Float, rawX: Float, rawY: Float) {
        if (isFixed(dragItem)) {
            dragged.translationX = 0f
            dragged.translationY = rawY - offsetY - getUntranslatedY(dragged)
        } else {
            dragged.translationX = rawX - offsetX - getUntranslatedX(dragged)
            dragged.translationY = rawY - offsetY - getUntranslatedY(dragged)
        }
        other.translationX = otherX - getUntranslatedX(other)
        other.translationY = otherY - getUntranslatedY(other)
        GearboxStateStore.refreshView(dragged)
        GearboxStateStore.refreshView(other)
        other.animate().translationX(0f).translationY(0f).setDuration(280L).setInterpolator(interpolator)
            .setUpdateListener { GearboxStateStore.refreshView(other) }.start()
    }

    /**
     * Returns the closest lower row in the same column, which need not be adjacent; null when
     * nothing is below.
     */
    private fun findNextInColumn(col: Int, row: Int): View? {
        return getVisibleItemViews()
            .filter { getColumn(it) == col && getRow(it) > row }
            .minByOrNull { getRow(it) }
    }

    private fun findPrevInColumn(col: Int, row: Int): View? {
        return getVisibleItemViews()
            .filter { getColumn(it) == col && getRow(it) < row }
            .maxByOrNull { getRow(it) }
    }

    /**
     * Child index order of the container, keeping only views that getItemOf accepts.
     */
    private fun getCurrentItemOrder(): List<GridDragState> = buildList {
        for (i in 0 until container.childCount) {
            val item = getItemOf(container.getChildAt(i))
            if (item != null) add(item)
        }
    }

    /**
     * Safe to call repeatedly; the field is cleared even when the observer is no longer alive to
     * remove the listener from.
     */
    internal fun cancelPendingLayout() {
        val listener = preDrawListener ?: return
        preDrawListener = null
        val observer = container.viewTreeObserver
        if (observer.isAlive) observer.removeOnPreDrawListener(listener)
    }

    /** 抬指 / cancel / 撤销：清平移与 Z，行内 slot 定格在网格上，不做列重排动画。 */
    private fun clearTranslations() {
        for (i in 0 until container.childCount) {
            val c = container.getChildAt(i) ?: continue
            // The animation is cancelled first so that an in-flight animation does not reapply a
            // translation after it has been zeroed.
            c.animate().cancel()
            c.translationX = 0f
            c.translationY = 0f
            c.translationZ = 0f
        }
    }

    /** 先把两个 View 放回交换前的屏幕位置，待下一次绘制前再开始归位动画。 */
    private fun scheduleSwapAnimation(
        view: View, fromX: Float, fromY: Float,
        other: View, otherX: Float, otherY: Float,
        rawX: Float, rawY: Float,
    ) {
        view.animate().cancel()
        other.animate().cancel()
        // Computed against the pre-layout positions, so both views stay drawn where they are until
        // the pending layout runs; animateSwap then recomputes the translations against their new
        // cells.
        view.translationX = fromX - getUntranslatedX(view)
        view.translationY = fromY - getUntranslatedY(view)
        other.translationX = otherX - getUntranslatedX(other)
        other.translationY = otherY - getUntranslatedY(other)
        val observer = container.viewTreeObserver
        // Without a live observer, the animation starts at once.
        if (!observer.isAlive) {
            animateSwap(view, other, otherX, otherY, rawX, rawY)
            return
        }
        cancelPendingLayout()
        val listener = ViewTreeObserver.OnPreDrawListener {
            cancelPendingLayout()
            animateSwap(view, other, otherX, otherY, rawX, rawY)
            true
        }
        preDrawListener = listener
        observer.addOnPreDrawListener(listener)
    }

    companion object {
        /** Saves the tile order as the tiles' kinds joined by commas, read back when the hub is laid out. */
        @JvmStatic
        fun saveTopHubOrder(context: Context, items: List<GridDragState>) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                .putString("top_hub_order", items.joinToString(",") { it.kind }).apply()
        }

        /** The grid row a tile sits in. */
        @JvmStatic
        fun rowOf(view: View): Int = getRow(view)

        /** Marks a tile as lifted for a drag: its children stop taking clicks until it is set down. */
        @JvmStatic
        fun setLifted(view: View, lifted: Boolean) {
            // Also toggles the activated state, which state-based drawables on the tile can react
            // to.
            view.isActivated = lifted
            suspendChildInteraction(view, lifted)
        }

        private fun getScreenCenterY(child: View): Float =
            getScreenY(child) + child.height / 2f

        /**
         * Includes translation, so it is the drawn screen position rather than the layout
         * position.
         */
        private fun getScreenX(child: View): Float {
            val location = IntArray(2)
            child.getLocationOnScreen(location)
            return location[0].toFloat()
        }

        private fun getScreenY(child: View): Float {
            val location = IntArray(2)
            child.getLocationOnScreen(location)
            return location[1].toFloat()
        }

        /** 拖拽期间暂存并关闭子 View 的点击 / 长按 / 焦点，结束后按暂存值恢复。 */
        private fun suspendChildInteraction(view: View, suspend: Boolean) {
            // Recurses through all descendants. The saved state is stored only if none is present
            // yet, so suspending twice keeps the original values rather than the disabled ones;
            // restoring touches only views with a saved state.
            if (view !is ViewGroup) return
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                if (suspend) {
                    if (child.getTag(2131297549) == null) {
                        child.setTag(
                            2131297549,
                            SavedTouchState(child.isClickable, child.isLongClickable, child.isFocusable),
                        )
                    }
                    child.isClickable = false
                    child.isLongClickable = false
                    child.isFocusable = false
                } else {
                    val saved = child.getTag(2131297549) as? SavedTouchState
                    if (saved != null) {
                        child.isClickable = saved.clickable
                        child.isLongClickable = saved.longClickable
                        child.isFocusable = saved.focusable
                        child.setTag(2131297549, null)
                    }
                }
                suspendChildInteraction(child, suspend)
            }
        }

        /**
         * The copy is built only from the row and column specs, width, height and the four
         * margins.
         */
        private fun copyLayoutParams(params: GridLayout.LayoutParams): GridLayout.LayoutParams {
            val copy = GridLayout.LayoutParams(params.rowSpec, params.columnSpec)
            copy.width = params.width
            copy.height = params.height
            copy.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
            return copy
        }

        /** 按下位置所在的最深层可见子 View。 */
        private fun findDeepestChildAt(view: View, x: Float, y: Float): View? {
            if (view !is ViewGroup) {
                return if (isInside(view, x, y)) view else null
            }
            // Iterates from the last child, so the sibling drawn on top wins; returns the child
            // itself when nothing deeper is hit.
            for (i in view.childCount - 1 downTo 0) {
                val child = view.getChildAt(i)
                if (child.visibility == View.VISIBLE && isInside(child, x, y)) {
                    return findDeepestChildAt(child, x, y) ?: child
                }
            }
            return if (isInside(view, x, y)) view else null
        }

        /**
         * A missing or non-Int tag counts as column 0.
         */
        private fun getColumn(view: View): Int = view.getTag(2131297542) as? Int ?: 0

        private fun getRow(view: View): Int = view.getTag(2131297543) as? Int ?: 0

        /**
         * Only these two items are fixed; a null item is never fixed.
         */
        internal fun isFixed(item: GridDragState?): Boolean =
            item == GridDragState.SOC || item == GridDragState.JOURNEY

        /**
         * Width > 0 excludes views that are visible but not laid out yet.
         */
        private fun isVisibleInLayout(view: View): Boolean =
            view.visibility == View.VISIBLE && view.width > 0

        private fun getUntranslatedCenterX(view: View): Float =
            getUntranslatedX(view) + view.width / 2f

        private fun getUntranslatedCenterY(view: View): Float =
            getUntranslatedY(view) + view.height / 2f

        /**
         * Subtracting translation gives the view's layout position on screen, which is the basis
         * for all the thresholds and offsets.
         */
        internal fun getUntranslatedX(view: View): Float {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return location[0] - view.translationX
        }

        internal fun getUntranslatedY(view: View): Float {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return location[1] - view.translationY
        }

        /**
         * Half-open box on the untranslated position: with left 100 and width 50, x from 100 up to
         * 150 (not including 150) is inside.
         */
        private fun isInside(view: View, x: Float, y: Float): Boolean {
            val left = getUntranslatedX(view)
            val top = getUntranslatedY(view)
            return !(x < left) && !(x >= left + view.width) && !(y < top) && !(y >= top + view.height)
        }
    }
}
