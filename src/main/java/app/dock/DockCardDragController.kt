package app.dock

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.cards.DesktopCardType
import app.launcher.ActivityLauncher
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.main.dock.DesktopDockCardsScrollView
import com.fenvevia.qiangu.launcher.main.dock.DesktopDockReorderRowLayout
import tasks.AcIntReader
import kotlin.math.abs

/**
 * Long-press reorder of the desktop dock cards. A finger held 1 s on a card lifts it (the lift
 * itself is [AcIntReader] kind 18); the card then follows the finger along the row and swaps
 * with a neighbour whose centre it passes. On release the new order is stored as the desktop card
 * order and [clickHandler] re-lays the dock.
 */
class DockCardDragController(val activity: MainActivity, val row: DesktopDockReorderRowLayout) {

    val container: ViewGroup get() = row

    /** Runs after a changed order is stored (DockActionTask kind 5). */
    var clickHandler: (() -> Any)? = null

    /** Told true when a drag starts and false when it ends. */
    var dragStateListener: ((Any?) -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private var longPress: Runnable? = null

    @JvmField val liftForeground: Drawable? = ContextCompat.getDrawable(activity, R.drawable.drag_highlight_background)

    var pendingCard: DesktopCardType? = null
    var pendingView: View? = null
    var touchActive = false
    var lastX = 0f
    var lastY = 0f
    private var downX = 0f
    private var downY = 0f

    var dragging = false
    var dragView: View? = null
    var dropped = false
    var dragOffset = 0f
    var moved = false
    var settled = false
    var ended = true
    var autoScrolling = false
    var dragStartTime = 0L
    var ghostView: View? = null

    /** Left edge of every visible card when the drag started. */
    var slots: List<Int> = emptyList()

    /** The card order as it stands during the drag, committed on release. */
    var pendingOrder: List<DesktopCardType> = emptyList()

    /** Puts the cards in their stored order; skipped while a drag runs. */
    fun refresh() {
        if (dragging) return
        val order = ActivityLauncher.loadCards(activity)
        var index = 0
        for (type in order) {
            if (type.viewId == 0) continue
            val child = row.findViewById<View>(type.viewId) ?: continue
            if (child.parent !== row) continue
            if (row.indexOfChild(child) != index) {
                row.removeView(child)
                row.addView(child, index)
            }
            index++
        }
    }

    fun observeTouchEvent(ev: MotionEvent) {
        lastX = ev.rawX
        lastY = ev.rawY
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                downX = ev.rawX
                downY = ev.rawY
                val child = findCardAt(ev.x, ev.y) ?: return
                pendingCard = DesktopCardType.all.firstOrNull { it.viewId == child.id }
                pendingView = child
                val task = AcIntReader(18, this)
                longPress = task
                handler.postDelayed(task, 1000L)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && pendingView != null && isBeyondSlop(lastX, lastY)) cancelPendingDrag()
                if (dragging && ended) {
                    ended = false
                    dragStartTime = System.currentTimeMillis()
                    pendingOrder = currentOrder()
                    notifyDragState(true)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchActive = false
                if (!dragging) cancelPendingDrag()
            }
        }
    }

    fun onInterceptTouchEvent(ev: MotionEvent): Boolean = dragging

    fun onTouchEvent(ev: MotionEvent): Boolean {
        val view = dragView ?: return false
        if (!dragging) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                moved = true
                dragOffset = ev.rawX - downX
                view.translationX = dragOffset
                swapIfPassed(view)
            }
            MotionEvent.ACTION_UP -> {
                dropped = true
                finishDrag(true)
            }
            MotionEvent.ACTION_CANCEL -> finishDrag(false)
        }
        return true
    }

    fun isBeyondSlop(x: Float, y: Float): Boolean =
        abs(x - downX) > touchSlop || abs(y - downY) > touchSlop

    fun cancelPendingDrag() {
        longPress?.let(handler::removeCallbacks)
        longPress = null
        pendingCard = null
        pendingView = null
    }

    fun captureSlots(): List<Int> =
        (0 until row.childCount).map { row.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.map { it.left }

    /** Dims the other cards while one is lifted, so the lifted card stands out. */
    fun showRemoveOverlay(show: Boolean) {
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            if (child !== dragView) child.alpha = if (show) 0.6f else 1f
        }
    }

    fun clearSnapshot() {
        slots = emptyList()
        cancelPendingDrag()
    }

    fun removeGhost() {
        ghostView?.let { ghost -> (ghost.parent as? ViewGroup)?.removeView(ghost) }
        ghostView = null
    }

    /** Stores [order] ahead of the cards it leaves out, then lets the dock re-lay itself. */
    fun commitOrder(order: List<DesktopCardType>) {
        val full = (order + ActivityLauncher.loadCards(activity)).distinct()
        activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putString("desktop_card_order", full.joinToString(",") { it.key }).apply()
        clickHandler?.invoke()
    }

    fun notifyDragState(active: Boolean) {
        runCatching { dragStateListener?.invoke(active) }
    }

    private fun currentOrder(): List<DesktopCardType> =
        (0 until row.childCount).mapNotNull { i -> DesktopCardType.all.firstOrNull { it.viewId != 0 && it.viewId == row.getChildAt(i).id } }

    private fun findCardAt(x: Float, y: Float): View? {
        for (i in row.childCount - 1 downTo 0) {
            val child = row.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            if (x >= child.left && x < child.right && y >= child.top && y < child.bottom) {
                return child.takeIf { c -> DesktopCardType.all.any { it.viewId != 0 && it.viewId == c.id } }
            }
        }
        return null
    }

    /** Swaps the dragged card with the neighbour whose centre it has passed. */
    private fun swapIfPassed(view: View) {
        val index = row.indexOfChild(view)
        val center = view.left + view.translationX + view.width / 2f
        val next = row.getChildAt(index + 1)
        val previous = if (index > 0) row.getChildAt(index - 1) else null
        val target = when {
            next != null && next.visibility == View.VISIBLE && center > next.left + next.width / 2f -> next
            previous != null && previous.visibility == View.VISIBLE && center < previous.left + previous.width / 2f -> previous
            else -> null
        } ?: return
        val oldLeft = view.left
        val targetIndex = row.indexOfChild(target)
        row.removeView(view)
        row.addView(view, targetIndex)
        // The card stays under the finger: its new slot is offset by what it moved in the row.
        val shift = if (targetIndex > index) target.width else -target.width
        downX += shift
        dragOffset = lastX - downX
        view.translationX = dragOffset
        pendingOrder = currentOrder()
        if (oldLeft == view.left) row.requestLayout()
    }

    private fun finishDrag(commit: Boolean) {
        val view = dragView
        dragging = false
        dragView = null
        ended = true
        showRemoveOverlay(false)
        if (view != null) {
            view.animate().translationX(0f).setDuration(200L).start()
            view.foreground = null
            setLifted(view, false)
            setDragHighlight(view, false)
        }
        (row.parent as? DesktopDockCardsScrollView)?.setClipCardsToViewport(true)
        row.parent?.requestDisallowInterceptTouchEvent(false)
        val order = pendingOrder
        if (commit && moved && order.isNotEmpty()) commitOrder(order)
        pendingOrder = emptyList()
        moved = false
        dragOffset = 0f
        clearSnapshot()
        notifyDragState(false)
    }

    companion object {
        /** Raises a card above its neighbours while it is dragged. */
        @JvmStatic
        fun setLifted(view: View, lifted: Boolean) {
            view.translationZ = if (lifted) 12f * view.resources.displayMetrics.density else 0f
            setDragHighlight(view, lifted)
        }

        @JvmStatic
        fun setDragHighlight(view: View, on: Boolean) {
            view.isSelected = on
        }
    }
}
