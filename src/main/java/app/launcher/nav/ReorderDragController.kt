/*
 * Reorders the children of a nav row while edit mode is on. applySavedOrder rebuilds the child
 * order from stored keys, startDrag lifts one view and snapshots the current key order, and
 * swapItems exchanges two children, then animates them from their old screen positions once the
 * next pre-draw runs. setEditMode(false) resets translations, saves the order if it differs from
 * the snapshot, and restores each descendant's touch flags. The drag state is held in public vars
 * that callers read and write, and a save can only happen if startDrag ran before edit mode was
 * left.
 */
package app.launcher.nav

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import app.launcher.ActivityLauncher
import com.fenvevia.qiangu.launcher.nav.NavBarReorderRowLayout
import com.fenvevia.qiangu.launcher.vehicle.VehicleDriveSidePrefs
import app.boot.LauncherHelper
import androidx.core.content.ContextCompat
import app.launcher.tasks.LauncherTaskRunner
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the drag-and-drop state and logic for edit-mode reordering on [NavBarReorderRowLayout].
 */
class ReorderDragController(
    val context: Context,
    val rowLayout: NavBarReorderRowLayout,
) {
    // ── Public state ─────────────────────────────────────────────────────────

    var editMode: Boolean = false
    /**
     * A non-null value means a drag is in progress, and setEditMode(false) picks its cleanup
     * branch on this.
     */
    var draggedView: View? = null
    var dragActive: Boolean = false
    var settling: Boolean = false
    var downX: Float = 0f
    var downY: Float = 0f
    var dragOffset: Float = 0f
    /**
     * The value "music" makes isDragBeyondSlop measure only horizontal movement, and
     * cancelLongPress clears it.
     */
    var dragType: String? = null
    var startTime: Long = 0L
    var pendingView: View? = null
    var scrollOffset: Float = 0f
    var lastOffset: Float = 0f
    /**
     * The order snapshot taken by startDrag; while it is empty, leaving edit mode never saves.
     */
    var savedOrder: List<String> = emptyList()
    var wasDragged: Boolean = false
    // The finger is down on the row, and its last raw position (the long-press task checks them).
    var touchActive: Boolean = false
    var lastX: Float = 0f
    var lastY: Float = 0f
    /**
     * At most one pre-draw listener is pending at a time, because swapItems removes any earlier
     * one before adding a new one.
     */
    var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    // ── Internal ─────────────────────────────────────────────────────────────
    val highlightDrawable: Drawable? =
        ContextCompat.getDrawable(context, 2131230880)
    /**
     * cancelLongPress removes this from rowLayout's queue, so it can only be cancelled if it was
     * posted through rowLayout.
     */
    val longPressRunnable: Runnable =
        LauncherTaskRunner(
            22,
            this,
        )
    val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    val interpolator = DecelerateInterpolator(1.4f)
    val smallMargin = LauncherHelper.scaleDp(context, 8.0f)
    /**
     * largeMargin doubles as the elevation that startDrag gives to the lifted view.
     */
    val largeMargin = LauncherHelper.scaleDp(context, 12.0f)

    /** Callback: invoked after a changed order has been saved on leaving edit mode. */
    var onOrderChanged: (() -> Unit)? = null

    /**
     * Does nothing while settling. Views not named in the stored keys go after the named ones, in
     * insertion order: nav items, then spaces, then dividers. For example, keys [b, a] with views
     * a, b, c give the order b, a, c, and unknown keys are skipped.
     */
    fun applySavedOrder() {
        if (settling) return
        val keys = ActivityLauncher.getNavOrder(context)
        val orderedKeys = VehicleDriveSidePrefs.applyNavOrderKeys(context, keys)
        // Runs before the lookups below, so the space and divider views found are the ones present
        // after syncing.
        ActivityLauncher.syncSpaceViews(rowLayout, context)
        ActivityLauncher.syncDividerViews(rowLayout, context)

        // Identify all relevant views by their keys
        val viewsByKey = mutableMapOf<String, View>()
        for (spec in NavBarItem.entries) {
            val v = rowLayout.findViewById<View>(spec.viewId) ?: continue
            // Stores the key on the view so that getItemKey, and through it captureOrder, can read
            // it back directly.
            v.setTag(2131297547, spec.key)
            viewsByKey[spec.key] = v
        }
        for (space in ActivityLauncher.getSpaces(context)) {
            val key = "spc_${space.spaceId}"
            // A space view is matched by comparing its space-id tag with spaceId, and the first
            // match wins.
            val v = (0 until rowLayout.childCount).mapNotNull { rowLayout.getChildAt(it) }
                .firstOrNull { it.getTag(2131297550) == space.spaceId }
            if (v != null) {
                v.setTag(2131297547, key)
                viewsByKey[key] = v
            }
        }
        for (id in ActivityLauncher.getDividerIds(context)) {
            val key = "div_$id"
            val v = (0 until rowLayout.childCount).mapNotNull { rowLayout.getChildAt(it) }
                .firstOrNull { it.getTag(2131297546) == id }
            if (v != null) {
                v.setTag(2131297547, key)
                viewsByKey[key] = v
            }
        }

        // An empty map leaves the children untouched.
        if (viewsByKey.isNotEmpty()) {
            val orderedViews = ArrayList<View>(viewsByKey.size)
            for (key in orderedKeys) {
                val v = viewsByKey.remove(key) ?: continue
                orderedViews += v
            }
            orderedViews.addAll(viewsByKey.values)

            // Remove all then re-add in order
            for (view in orderedViews) rowLayout.removeView(view)
            for (view in orderedViews) rowLayout.addView(view)
        }
        // Re-applies highlighting in edit mode to the views that were just removed and re-added.
        if (editMode) highlightItems()
    }

    /**
     * Runs once the swapped layout is known. The dragged view's left edge is kept under the finger
     * at lastTouchX minus dragOffset; for example, 300 − 40 with a new x of 200 gives a
     * translation of 60. The other view starts at its old x and slides to 0 over 280 ms.
     */
    fun finishSwapAnimation(draggedView: View, otherView: View, originalOtherX: Float, lastTouchX: Float) {
        draggedView.setTranslationX(lastTouchX - this.dragOffset - getScreenX(draggedView))
        otherView.setTranslationX(originalOtherX - getScreenX(otherView))
        otherView.animate().translationX(0.0f).setDuration(280L).setInterpolator(interpolator).start()
    }

    fun startDrag(view: View) {
        draggedView = view
        dragActive = false
        dragOffset = 0f
        savedOrder = captureOrder()
        SwitchBinder.setEditing(view, true)
        setSubtreeInteractive(view, true)
        // newDrawable().mutate() gives each view its own drawable state, and the shared drawable
        // is used when it has no constant state.
        view.foreground =
            highlightDrawable?.constantState?.newDrawable()?.mutate() ?: highlightDrawable
        view.translationZ = largeMargin
        view.performHapticFeedback(if (editMode) 4 else 0)
    }

    /**
     * Cancels each animation first so that a running animation cannot overwrite the zeroed values.
     */
    fun resetTranslations() {
        for (i in 0 until rowLayout.childCount) {
            rowLayout.getChildAt(i)?.let {
                it.animate().cancel()
                it.translationX = 0f
                it.translationZ = 0f
            }
        }
    }

    /**
     * Walks outward from start by step and skips hidden or zero-width children; for example, start
     * 2 and step −1 check index 1, then 0, then return null.
     */
    fun findVisibleNeighbor(start: Int, step: Int): View? {
        var idx = start + step
        while (idx in 0 until rowLayout.childCount) {
            val v = rowLayout.getChildAt(idx)
            if (v.visibility == View.VISIBLE && v.width > 0) return v
            idx += step
        }
        return null
    }

    /**
     * Checks in order: the stored key tag, the space tag, the divider tag, then an id match
     * against NavBarItem. A view that matches none returns null and is left out of captureOrder.
     */
    fun getItemKey(view: View): String? {
        (view.getTag(2131297547) as? String)?.let { return it }
        (view.getTag(2131297550) as? String)?.let { return "spc_$it" }
        (view.getTag(2131297546) as? String)?.let { return "div_$it" }
        return NavBarItem.entries.firstOrNull {
            rowLayout.findViewById<View>(it.viewId) === view
        }?.key
    }

    fun captureOrder(): List<String> =
        buildList {
            for (i in 0 until rowLayout.childCount)
                getItemKey(rowLayout.getChildAt(i))?.let { add(it) }
        }

    /**
     * Skips hidden views, the view with id 2131296970 and views without a key, and builds a fresh
     * foreground on each call.
     */
    fun highlightItems() {
        for (i in 0 until rowLayout.childCount) {
            rowLayout.getChildAt(i)?.let { v ->
                if (v.visibility != View.VISIBLE || v.id == 2131296970) return@let
                if (getItemKey(v) == null) return@let
                v.foreground =
                    highlightDrawable?.constantState?.newDrawable()?.mutate() ?: highlightDrawable
                SwitchBinder.setEditing(v, true)
                setSubtreeInteractive(v, true)
            }
        }
    }

    /**
     * Clears the field before removing the listener, and removes it only from an observer that is
     * still alive.
     */
    fun removePreDrawListener() {
        preDrawListener?.let {
            preDrawListener = null
            val observer = rowLayout.viewTreeObserver
            if (observer.isAlive) observer.removeOnPreDrawListener(it)
        }
    }

    fun cancelLongPress() {
        rowLayout.removeCallbacks(longPressRunnable)
        dragType = null
        pendingView = null
    }

    /**
     * Without the JVM name, this would clash with the setter that the editMode property generates.
     */
    @JvmName("changeEditMode")
    fun setEditMode(enabled: Boolean) {
        // If the mode is unchanged, enabling again only refreshes the highlights and disabling
        // again does nothing.
        if (editMode == enabled) {
            if (enabled) highlightItems()
            return
        }
        editMode = enabled
        if (enabled) {
            cancelLongPress()
            highlightItems()
            return
        }

        // Drops any pending pre-draw so that no swap animation fires after the translations are
        // reset.
        removePreDrawListener()
        cancelLongPress()

        if (draggedView == null) {
            settling = false
            dragActive = false
            savedOrder = emptyList()
        } else {
            settling = false
            // Lets the parent intercept touch events again.
            rowLayout.parent?.requestDisallowInterceptTouchEvent(false)
            resetTranslations()
            // Saves only when a snapshot exists and differs; for example, a snapshot of [a,b,c]
            // against a current order of [b,a,c] is saved and onOrderChanged runs.
            if (savedOrder.isNotEmpty() && savedOrder != captureOrder()) {
                ActivityLauncher.saveNavOrder(
                    context,
                    VehicleDriveSidePrefs.toStoredNavOrderKeys(context, captureOrder()),
                )
                onOrderChanged?.invoke()
            }
            draggedView = null
            dragActive = false
            savedOrder = emptyList()
            dragOffset = 0f
            startTime = 0L
        }

        // Runs for every child whether or not a drag happened.
        for (i in 0 until rowLayout.childCount) {
            rowLayout.getChildAt(i)?.let { child ->
                child.foreground = null
                setSubtreeInteractive(child, false)
                SwitchBinder.setEditing(child, false)
                SwitchBinder.reset(child)
            }
        }
    }

    /**
     * With a slop of 8, dx 6 and dy 6 give 72 > 64, which is beyond the slop, while the
     * horizontal-only test gives 6 > 8, which is not. Comparing squared values avoids a square
     * root.
     */
    fun isDragBeyondSlop(x: Float, y: Float): Boolean {
        val dx = x - downX
        val dy = y - downY
        val isMusic = dragType == "music"
        val slop = touchSlop.toFloat()
        return if (isMusic) abs(dx) > slop else (dx * dx) + (dy * dy) > slop * slop
    }

    /**
     * Does nothing if either view is not a child or both are the same child.
     */
    fun swapItems(draggedView: View, otherView: View, lastTouchX: Float) {
        val idxDragged = rowLayout.indexOfChild(draggedView)
        val idxOther = rowLayout.indexOfChild(otherView)
        if (idxDragged < 0 || idxOther < 0 || idxDragged == idxOther) return
        // Both screen x values are taken before the swap and include the current translations.
        val padded = IntArray(2).also { draggedView.getLocationOnScreen(it) }[0].toFloat()
        val buf = IntArray(2)
        val originalXOther = otherView.getLocationOnScreen(buf).let { buf[0].toFloat() }
        val leftIdx = min(idxDragged, idxOther)
        val rightIdx = max(idxDragged, idxOther)
        val leftChild = rowLayout.getChildAt(leftIdx)
        val rightChild = rowLayout.getChildAt(rightIdx)
        val leftParams = leftChild.layoutParams
        val rightParams = rightChild.layoutParams
        // The higher index is removed first so the lower index stays valid. Swapping indices 1 and
        // 3 in [0,1,2,3,4] gives [0,3,2,1,4], and each view keeps its own layout params.
        WindowHelper.suppressNavLayout(rowLayout)
        try {
            rowLayout.removeViewAt(rightIdx)
            rowLayout.removeViewAt(leftIdx)
            rowLayout.addView(rightChild, leftIdx, rightParams)
            rowLayout.addView(leftChild, rightIdx, leftParams)
        } finally {
            WindowHelper.resumeNavLayout(rowLayout)
        }
        draggedView.animate().cancel()
        otherView.animate().cancel()
        draggedView.setTranslationX(padded - getScreenX(draggedView))
        otherView.setTranslationX(originalXOther - getScreenX(otherView))
        val observer = rowLayout.viewTreeObserver
        // If the observer is dead, no pre-draw will come, so the translations are finished right
        // away.
        if (!observer.isAlive) {
            finishSwapAnimation(draggedView, otherView, originalXOther, lastTouchX)
        } else {
            removePreDrawListener()
            preDrawListener =
                ViewTreeObserver.OnPreDrawListener {
                    removePreDrawListener()
                    finishSwapAnimation(draggedView, otherView, originalXOther, lastTouchX)
                    // Returning true lets this frame draw.
                    true
                }.also { observer.addOnPreDrawListener(it) }
        }
        // Requests the layout pass after which the pre-draw listener fires.
        rowLayout.requestLayout()
    }

    companion object {
        fun getCenterX(view: View): Float = getScreenX(view) + view.width / 2.0f

        /**
         * Returns the on-screen x with translation removed; for example, a location of 150 with
         * translationX 30 gives 120.
         */
        fun getScreenX(view: View): Float {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            return loc[0] - view.translationX
        }

        /**
         * Changes only the descendants, not view itself. The original flags are saved only when no
         * saved state exists, so repeated editing calls keep the true originals, and restoring
         * affects only children that have saved state.
         */
        fun setSubtreeInteractive(view: View, editing: Boolean) {
            if (view !is ViewGroup) return
            val count = view.childCount
            for (i in 0 until count) {
                val child = view.getChildAt(i)
                if (editing) {
                    if (child.getTag(2131297549) == null) {
                        child.setTag(
                            2131297549,
                            SavedTouchState(
                                child.isClickable,
                                child.isLongClickable,
                                child.isFocusable,
                            ),
                        )
                    }
                    child.isClickable = false
                    child.isLongClickable = false
                    child.isFocusable = false
                } else {
                    (child.getTag(2131297549) as? SavedTouchState)?.let { saved ->
                        child.isClickable = saved.clickable
                        child.isLongClickable = saved.longClickable
                        child.isFocusable = saved.focusable
                        child.setTag(2131297549, null)
                    }
                }
                // Recurses into every child, including those that have no saved state.
                setSubtreeInteractive(child, editing)
            }
        }
    }
}
