/*
 * Drives drag-to-reorder for the views of a rail, keeping the rail's item order as a list of
 * string keys. As the dragged view moves, it tests each neighbour with shouldSwap, exchanges the
 * two keys in currentOrder with swapItems, rebuilds the dock in that order and hands the movement
 * to a settle animation on the next pre-draw pass. placeView makes the dragged view follow the
 * finger. reset clears all drag state, touch interception, saved child touch flags and
 * translations. endReorder saves a changed order to preferences under "pip_rail_order" as one
 * comma-joined string.
 */
package app.pip

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.view.animation.DecelerateInterpolator
import app.boot.GearboxStateStore
import app.boot.LauncherHelper
import app.drag.PreDrawAction
import app.drag.SettleAnimation
import app.launcher.tasks.LauncherTaskRunner
import app.cards.DesktopCardType
import app.launcher.ui.TopHubTileRegistry
import app.launcher.ui.isStandalone
import app.log.Logger
import app.settings.PermissionUtils
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import kotlin.math.abs

/**
 * One controller serves one rail container. Its mutable fields describe the drag under way and are
 * cleared together by reset.
 */
class DragReorderController(val activity: MainActivity, val container: PipRailLayout) {
    var dragKey: String? = null
    var dragView: View? = null
    var dragging = false
    var reordered = false
    var downX = 0f
    var downY = 0f
    var touchX = 0f
    var touchY = 0f
    /**
     * Finger-to-view offsets: placeView subtracts them from the target point, so the view keeps
     * the spot where it was grabbed.
     */
    var dragOffsetX = 0f
    var dragOffsetY = 0f
    var hoverKey: String? = null
    var hoverView: View? = null
    /**
     * Uptime in ms of the last tick haptic. swapItems leaves at least 120 ms between ticks.
     */
    var lastHapticTime = 0L
    var active = false
    val foregroundDrawable = PermissionUtils.loadDrawable(activity, R.drawable.focused_bg)
    var preDrawListener: PreDrawAction? = null
    val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    val handler = Handler(Looper.getMainLooper())
    val interpolator = DecelerateInterpolator(1.4f)
    val edgeMargin = LauncherHelper.scaleDp(activity, 8f)
    val scrollMargin = LauncherHelper.scaleDp(activity, 12f)
    val density = activity.resources.displayMetrics.density
    /**
     * Order of keys at drag start; endReorder compares it with currentOrder to decide whether
     * anything moved.
     */
    var defaultOrder: List<String> = emptyList()
    /**
     * Starts as the same empty list as defaultOrder, so an untouched controller reports no change.
     */
    var currentOrder: List<String> = defaultOrder
    val hideRunnable = LauncherTaskRunner(29, this)

    fun reset() {
        // Taken before dragView is cleared, so its touch flags and foreground can still be
        // restored.
        val view = dragView
        removePreDrawListener()
        cancelHide()
        dragging = false
        // Walks every ancestor, not only the direct parent, so no scrolling parent is left barred
        // from intercepting touches.
        var parent: ViewParent? = container.parent
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false)
            parent = parent.parent
        }
        if (view != null) {
            view.foreground = null
            // Passing false restores the clickable, long-clickable and focusable flags that an
            // earlier true call saved on each descendant.
            setSubtreeInteractive(view, false)
        }
        DockManager.resetTranslationExcept(null)
        dragKey = null
        dragView = null
        defaultOrder = emptyList()
        currentOrder = defaultOrder
        reordered = false
        dragOffsetY = 0f
        dragOffsetX = 0f
        lastHapticTime = 0L
    }

    fun exceedsSlop(x: Float, y: Float): Boolean {
        val dx = x - downX
        val dy = y - downY
        // The threshold is the larger of 2 dp and 35% of the system touch slop. For example, with
        // density 3 and a slop of 24 px, it is max(6, 8.4) = 8.4 px, and movement past it on
        // either axis counts.
        val threshold = (density * 2.0f).coerceAtLeast(touchSlop * 0.35f)
        if (abs(dx) > threshold) return true
        return abs(dy) > threshold
    }

    /**
     * Steps from index start by delta through currentOrder. It skips keys with no matching holder
     * view or whose view is not shown, and returns null once the index leaves the list. For
     * example, with order [a,b,c], start 0 and delta 1, a hidden b yields c.
     */
    fun findNeighbor(start: Int, delta: Int): Pair<String, View>? {
        var step = start
        while (true) {
            step += delta
            if (step < 0 || step >= currentOrder.size) return null
            val key = currentOrder[step]
            val view = DockManager.holders.firstOrNull { DockManager.keyForView(it.view) == key }?.view
            if (view != null && isShown(view)) {
                return Pair(key, view)
            }
        }
    }

    fun removePreDrawListener() {
        val listener = preDrawListener ?: return
        // The field is cleared before removal, so a second call does nothing even if the observer
        // is dead.
        preDrawListener = null
        val observer = container.viewTreeObserver
        if (observer.isAlive) {
            observer.removeOnPreDrawListener(listener)
        }
    }

    fun cancelHide() {
        // Drops any pending hideRunnable and forgets the hovered item.
        handler.removeCallbacks(hideRunnable)
        hoverKey = null
        hoverView = null
    }

    fun shouldSwap(source: View, target: View): Boolean {
        // Visual center of the dragged view, including its current translation.
        val location = IntArray(2)
        // The screen location includes translation, so this center is where the view is drawn,
        // while getCenterX/getScreenLeft give its untranslated slot.
        source.getLocationOnScreen(location)
        val centerX = source.width / 2.0f + location[0]
        val centerY = source.height / 2.0f + location[1]
        val sourceParent = source.parent
        val margin = edgeMargin
        // Two views in the same row layout are compared horizontally. Views in different parents,
        // or in a parent that is not a row layout, fall through to the vertical test.
        if (sourceParent != null && sourceParent == target.parent) {
            for (row in DockManager.rowLayouts) {
                if (row != sourceParent) continue
                // The target lies to the right, so the drawn center must pass the midpoint of both
                // slot centers plus edgeMargin. For example, with slots centered at 100 and 200
                // and an 8 px margin, it needs centerX > 158. The margin on each side keeps a view
                // resting near the midpoint from swapping back and forth.
                return if (getCenterX(target) - getCenterX(source) > 0.0f) {
                    if (!isShown(target)) {
                        // With no shown target to measure, the threshold is 55% across the
                        // source's own slot plus the margin.
                        centerX > getScreenLeft(source) + source.width * 0.55f + margin
                    } else {
                        centerX > (getCenterX(source) + getCenterX(target)) / 2.0f + margin
                    }
                } else if (!isShown(target)) {
                    centerX < getScreenLeft(source) + source.width * 0.45f - margin
                } else {
                    centerX < (getCenterX(target) + getCenterX(source)) / 2.0f - margin
                }
            }
        }
        // Same rule on the vertical axis, with 55%/45% of the source height when the target is
        // hidden.
        return if (getCenterY(target) - getCenterY(source) > 0.0f) {
            if (!isShown(target)) {
                centerY > getScreenTop(source) + source.height * 0.55f + margin
            } else {
                centerY > (getCenterY(source) + getCenterY(target)) / 2.0f + margin
            }
        } else if (!isShown(target)) {
            centerY < getScreenTop(source) + source.height * 0.45f - margin
        } else {
            centerY < (getCenterY(target) + getCenterY(source)) / 2.0f - margin
        }
    }

    fun swapItems(first: String, second: String, source: View, oldX: Float, oldY: Float) {
        val newOrder = currentOrder.toMutableList()
        val i = newOrder.indexOf(first)
        val j = newOrder.indexOf(second)
        // Missing keys or a key swapped with itself leave the order and views untouched.
        if (i < 0 || j < 0 || i == j) return
        newOrder[i] = second
        newOrder[j] = first

        // Remember where every view is currently drawn on screen, translation included.
        val oldPositions = DockManager.getVisibleViews().mapTo(ArrayList()) { view ->
            val coords = IntArray(2)
            view.getLocationOnScreen(coords)
            Triple(view, coords[0].toFloat(), coords[1].toFloat())
        }
        // The old order is kept so a failing rebuild can put currentOrder back and leave the
        // on-screen state matching it.
        val previousOrder = currentOrder
        currentOrder = newOrder
        try {
            DockManager.rebuildDock(activity, newOrder)
        } catch (t: Throwable) {
            currentOrder = previousOrder
            Logger.instance
            return
        }

        val target = container
        LauncherHelper.disableFocusHighlight(target)
        // Running animations are cancelled first so they cannot overwrite the translations set
        // below.
        source.animate().cancel()
        for (position in oldPositions) {
            if (position.first != source) {
                position.first.animate().cancel()
            }
        }

        // Each view gets translation = old drawn position − new slot position, so it stays
        // visually in place after the rebuild. For example, drawn at x=300 with a new slot left of
        // 200, translationX becomes 100.
        for (position in oldPositions) {
            position.first.translationX = position.second - getScreenLeft(position.first)
            position.first.translationY = position.third - getScreenTop(position.first)
        }

        val settle = SettleAnimation(this, source, oldX, oldY, oldPositions, 1)
        val observer = target.viewTreeObserver
        // If the tree observer is dead, the settle runs at once. Otherwise it waits for the next
        // pre-draw, and any earlier pending listener is replaced.
        if (!observer.isAlive) {
            settle.invoke()
        } else {
            removePreDrawListener()
            val listener = PreDrawAction(this, settle, 1)
            preDrawListener = listener
            observer.addOnPreDrawListener(listener)
        }

        val now = SystemClock.uptimeMillis()
        if (now - lastHapticTime >= 120L) {
            lastHapticTime = now
            source.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
    }

    fun placeView(view: View, targetX: Float, targetY: Float) {
        val descriptor = DesktopCardType.all.firstOrNull { it.viewId == view.id }
        // A view without a card descriptor is judged by its top-hub tile's isStandalone, and a
        // view with neither also takes the true branch.
        val isFullWidth = if (descriptor == null) {
            TopHubTileRegistry.tiles.firstOrNull { it.viewId == view.id }?.isStandalone != false
        } else {
            !DockManager.isFullWidthCard(descriptor)
        }
        if (isFullWidth) {
            view.translationX = 0.0f
            // When the flag is true the view only follows vertically. For example, finger y 500,
            // dragOffsetY 40 and slot top 300 give translationY 160.
            view.translationY = targetY - dragOffsetY - getScreenTop(view)
        } else {
            view.translationX = targetX - dragOffsetX - getScreenLeft(view)
            view.translationY = targetY - dragOffsetY - getScreenTop(view)
        }
        GearboxStateStore.commit(view)
    }

    /** No drag is under way (none started, or the finger was already lifted). */
    val ended: Boolean
        get() = !dragging || dragView == null

    /**
     * Ends a drag from outside the touch stream: a moved order is saved as on a finger lift,
     * the shown items first and then the default items not shown.
     */
    fun endReorder() {
        val cur = currentOrder
        // List inequality here is structural, so an unchanged or empty order writes nothing.
        if (cur != defaultOrder && cur.isNotEmpty()) {
            val shown = cur.toHashSet()
            // Default keys absent from the current order are appended after it, so hidden items
            // keep a place in the saved order.
            val rest = MotionInjector.defaultOrder(activity).filter { !shown.contains(it) }
            app.launcher.ui.LauncherSettings.prefs(activity).edit()
                .putString("pip_rail_order", (cur + rest).joinToString(","))
                .apply()
        }
    }

    companion object {
        @JvmStatic
        fun setSubtreeInteractive(view: View, interactive: Boolean) {
            // Only descendants are changed, never the view passed in, and a plain View is left as
            // it is.
            if (view is ViewGroup) {
                val count = view.childCount
                var i = 0
                while (i < count) {
                    val child = view.getChildAt(i)
                    if (interactive) {
                        // Flags are saved only when no saved state exists yet, so repeated true
                        // calls keep the first, original values.
                        if (child.getTag(R.id.axion_touch_state) == null) {
                            child.setTag(R.id.axion_touch_state, SavedTouchState(child.isClickable, child.isLongClickable, child.isFocusable))
                        }
                        child.isClickable = false
                        child.isLongClickable = false
                        child.isFocusable = false
                    } else {
                        // Children with no saved state keep their current flags, and the tag is
                        // cleared after restoring so a later true call saves afresh.
                        val state = child.getTag(R.id.axion_touch_state) as? SavedTouchState
                        if (state != null) {
                            child.isClickable = state.clickable
                            child.isLongClickable = state.longClickable
                            child.isFocusable = state.focusable
                            child.setTag(R.id.axion_touch_state, null)
                        }
                    }
                    setSubtreeInteractive(child, interactive)
                    i++
                }
            }
        }

        @JvmStatic
        fun isShown(view: View): Boolean = view.visibility == View.VISIBLE && view.width > 0

        @JvmStatic
        fun getCenterX(view: View): Float = view.width / 2.0f + getScreenLeft(view)

        @JvmStatic
        fun getCenterY(view: View): Float = view.height / 2.0f + getScreenTop(view)

        @JvmStatic
        fun getScreenLeft(view: View): Float {
            val coords = IntArray(2)
            view.getLocationOnScreen(coords)
            // Subtracting translationX gives the left edge of the view's layout slot rather than
            // where it is drawn.
            return coords[0] - view.translationX
        }

        @JvmStatic
        fun getScreenTop(view: View): Float {
            val coords = IntArray(2)
            view.getLocationOnScreen(coords)
            return coords[1] - view.translationY
        }
    }
}
