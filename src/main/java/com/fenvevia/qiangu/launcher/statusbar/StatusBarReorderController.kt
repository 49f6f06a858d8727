/*
 * Holds the drag state of the status-bar row and performs the view moves that reorder its slots.
 * Slots are found through each view's key tag: getSlotViews gathers the run of same-keyed children
 * starting at a view, and collectSlotKeys lists the row's current slot order. swapSlots rebuilds
 * the child list with two slots exchanged and re-adds every view. After the next layout pass it
 * puts the dragged views under the finger and slides the other slot into place. applyHighlight
 * prepares the draggable views for edit mode.
 */
package com.fenvevia.qiangu.launcher.statusbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.boot.LauncherHelper
import app.launcher.nav.ReorderDragController
import app.launcher.nav.SwitchBinder
import app.launcher.nav.WindowHelper
import com.fenvevia.qiangu.launcher.R

/**
 * Drag state of the status-bar row in reorder mode, read and driven by [StatusBarReorderRowLayout].
 * A slot is a run of adjacent views with the same key tag (the tag the nav row uses); the flex
 * block counts as one slot with key "flex".
 */
class StatusBarReorderController(
    val context: Context,
    val row: StatusBarReorderRowLayout,
) {
    var dragging = false
    var active = false
    var animating = false
    var touchDownX = 0f
    var touchDownY = 0f
    var dragOffset = 0f
    var dragStartTime = 0L
    var dragViews: List<View> = emptyList()
    var neighborViews: List<String> = emptyList()
    var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    val highlight: Drawable? = ContextCompat.getDrawable(context, 2131230880)
    val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    val interpolator = DecelerateInterpolator(1.4f)
    val maxLiftDistance: Int = LauncherHelper.scaleDp(context, 12.0f).toInt()
    val hysteresis: Float = LauncherHelper.scaleDp(context, 8.0f)

    /** [view] and the adjacent visible siblings after it that carry the same key. */
    fun getSlotViews(view: View): List<View> {
        // A view without a key is a slot on its own.
        val key = getSlotKey(view) ?: return listOf(view)
        val result = ArrayList<View>()
        var i = row.indexOfChild(view)
        // Walks forward only and stops at the first child with another key, so starting in the
        // middle of a run gives the rest of that run.
        while (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            if (getSlotKey(child) != key) break
            result += child
            i++
        }
        // Empty only when the view is not in the row (index -1); then it stands alone.
        return result.ifEmpty { listOf(view) }
    }

    fun collectSlotKeys(): List<String> {
        val keys = ArrayList<String>()
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            // The flex block is keyed by its id, not a tag. Keyless children are skipped, and a
            // key is added again only after a different key: a, a, flex, b gives [a, flex, b], a,
            // none, a gives [a], and a, b, a gives [a, b, a].
            val key = if (child.id == R.id.ll_flex) "flex" else getSlotKey(child)
            if (key != null && keys.lastOrNull() != key) keys += key
        }
        return keys
    }

    /**
     * Swaps the two slots' views in the row, keeps the dragged views under the finger at
     * [touchX] and slides the other slot from where it was drawn into its new place.
     */
    fun swapSlots(from: Slot, to: Slot, touchX: Float) {
        val children = (0 until row.childCount).map { row.getChildAt(it) }
        val fromStart = children.indexOf(from.views.first())
        val toStart = children.indexOf(to.views.first())
        // Leaves the row unchanged when either slot is not in it or both start at the same view.
        if (fromStart < 0 || toStart < 0 || fromStart == toStart) return
        val (left, right) = if (fromStart < toStart) from to to else to to from
        val leftStart = children.indexOf(left.views.first())
        val rightStart = children.indexOf(right.views.first())
        // Example: with children A B C D E, left slot [B] and right slot [D, E], the new order is
        // A, D, E, C, B; the tail after the right slot is empty here.
        val reordered = children.subList(0, leftStart) + right.views +
            children.subList(leftStart + left.views.size, rightStart) + left.views +
            children.subList(rightStart + right.views.size, children.size)
        // Where the other slot is drawn now, its layout x plus its offset, recorded before the
        // rebuild moves it.
        val oldX = to.views.associateWith { ReorderDragController.getScreenX(it) + it.translationX }
        WindowHelper.suppressStatusLayout(row)
        try {
            // The params are taken before removeAllViews, so each view is added back with its own
            // params; resumeStatusLayout sits in finally so it runs even if re-adding throws.
            val params = reordered.associateWith { it.layoutParams }
            row.removeAllViews()
            for (v in reordered) row.addView(v, params[v])
        } finally {
            WindowHelper.resumeStatusLayout(row)
        }
        // New positions exist only after layout, so settle reads them then: each dragged view is
        // offset to touchX minus dragOffset, and the other slot starts from its old drawn x and
        // animates to offset 0 in 280 ms.
        val settle = {
            val fromX = ReorderDragController.getScreenX(from.views.first())
            for (v in from.views) v.translationX = touchX - dragOffset - fromX
            for (v in to.views) {
                v.translationX = (oldX[v] ?: 0f) - ReorderDragController.getScreenX(v)
                v.animate().translationX(0f).setDuration(280L).setInterpolator(interpolator).start()
            }
        }
        // Drops a listener still pending from an earlier swap, so only the newest settle runs.
        removePreDrawListener()
        val observer = row.viewTreeObserver
        if (!observer.isAlive) {
            settle()
        } else {
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                // Removes itself first, so it runs for one frame only; returning true lets that
                // frame draw.
                removePreDrawListener()
                settle()
                true
            }.also { observer.addOnPreDrawListener(it) }
        }
        row.requestLayout()
    }

    fun removePreDrawListener() {
        preDrawListener?.let {
            preDrawListener = null
            val observer = row.viewTreeObserver
            if (observer.isAlive) observer.removeOnPreDrawListener(it)
        }
    }

    /** Highlights every draggable slot view and takes touches from its children. */
    fun applyHighlight() {
        for (i in 0 until row.childCount) {
            val v = row.getChildAt(i)
            if (v.visibility != View.VISIBLE || isWeightedView(v) || getSlotKey(v) == null) continue
            // Each view gets its own mutated copy, so a change to one highlight does not show on
            // the others; with no constant state the shared drawable is used.
            v.foreground = highlight?.constantState?.newDrawable()?.mutate() ?: highlight
            setChildrenInteractive(v, true)
            SwitchBinder.setDragging(v, true)
        }
    }

    companion object {
        fun getSlotKey(view: View): String? = view.getTag(2131297547) as? String

        fun isWeightedView(view: View): Boolean =
            ((view.layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f) > 0f

        fun setChildrenInteractive(view: View, editing: Boolean) =
            ReorderDragController.setSubtreeInteractive(view, editing)

        fun getScreenX(view: View): Float = ReorderDragController.getScreenX(view)

        fun hasVisibleViews(views: List<View>): Boolean = views.any { it.visibility == View.VISIBLE }

        fun getMinScreenX(views: List<View>): Float = views.minOf { getScreenX(it) }

        /**
         * Needs at least one view. Example: views at x 10 (width 20) and x 30 (width 40) give 70 -
         * 10 = 60, so the centre is at 40.
         */
        fun getSpan(views: List<View>): Float = views.maxOf { getScreenX(it) + it.width } - getMinScreenX(views)

        fun getCenterX(views: List<View>): Float = getMinScreenX(views) + getSpan(views) / 2f
    }
}
