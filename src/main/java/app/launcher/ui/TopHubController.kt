package app.launcher.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import app.drag.BarSlot
import app.drag.GridDragState
import app.drag.GridSlot
import app.drag.Slot
import app.drag.TopHubDragController
import app.fileimport.LauncherBiFunction
import app.launcher.task.DockActionTask
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderGridLayout
import store.HubOrderStore

/** Lays out the top hub's tiles after the user reordered them or changed which are shown. */
class TopHubController(val activity: MainActivity) {

    /**
     * Gives the grid its drag controller once: the saved tile order and rows, each change laid out
     * again through LauncherBiFunction kind 2, and DockActionTask kind 7 when a drag ends.
     */
    fun attachDrag() {
        val grid = activity.binding().topHubRow.root.findViewById<TopHubReorderGridLayout>(R.id.top_hub_grid) ?: return
        if (grid.dragController != null) return
        val controller = TopHubDragController(activity, grid, DockActionTask(7, grid))
        val saved = HubOrderStore.loadOrder(activity)
        controller.items = GridDragState.entries.filter { !TopHubDragController.isFixed(it) }
            .sortedBy { tile -> saved.indexOf(tile.kind).let { if (it < 0) Int.MAX_VALUE else it } }
        controller.rows = loadRows(activity)
        val relayout = LauncherBiFunction(2, this)
        controller.orderListener = { items, rows -> relayout(items, rows) }
        // The grid takes the touch itself, so the gesture after a press comes back to it.
        grid.isClickable = true
        grid.dragController = controller
        relayout(controller.items, controller.rows)
    }

    /**
     * Rows top to bottom: each bar shown takes a whole row, each grid row the next four shown
     * tiles of [affectedViews] (in the order), any tiles left over fill further rows. The grid
     * cells go into the row/column tags the drag controller reads.
     */
    fun relayout(
        grid: TopHubReorderGridLayout,
        root: View,
        rows: List<Slot>,
        affectedViews: List<View>,
        hiddenViews: List<View>,
        socVisible: Boolean,
        journeyVisible: Boolean,
    ) {
        val tiles = affectedViews.iterator()
        var row = 0
        var col = 0
        fun place(view: View, span: Int) {
            if (view.parent !== grid) {
                (view.parent as? ViewGroup)?.removeView(view)
                grid.addView(view)
            }
            // The tile keeps its own size; only its cell changes.
            view.layoutParams = GridLayout.LayoutParams(view.layoutParams).apply {
                rowSpec = GridLayout.spec(row)
                columnSpec = GridLayout.spec(col, span)
            }
            view.setTag(R.id.dragged_row, row)
            view.setTag(R.id.dragged_col, col)
            view.visibility = View.VISIBLE
            col += span
            if (col >= 4) {
                col = 0
                row++
            }
        }
        for (slot in rows) {
            if (col > 0) {
                col = 0
                row++
            }
            when (slot) {
                is BarSlot -> {
                    val bar = grid.findViewById<View>(slot.id.viewId) ?: continue
                    val shown = if (slot.id == GridDragState.SOC) socVisible else journeyVisible
                    if (shown) place(bar, 4) else bar.visibility = View.GONE
                }
                GridSlot -> repeat(4) { if (tiles.hasNext()) place(tiles.next(), 1) }
            }
        }
        tiles.forEach { place(it, 1) }
        hiddenViews.forEach { it.visibility = View.GONE }
        root.requestLayout()
    }

    companion object {
        /** Both bars, then two grid rows, unless the user's drags saved other rows. */
        fun loadRows(context: Context): List<Slot> {
            val stored = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getString("top_hub_row_stack", null)
            val rows = stored?.split(',')?.mapNotNull { key ->
                if (key == GridSlot.storageKey) GridSlot
                else GridDragState.entries.filter { TopHubDragController.isFixed(it) }.map { BarSlot(it) }.firstOrNull { it.storageKey == key }
            }
            return if (rows.isNullOrEmpty()) {
                listOf(BarSlot(GridDragState.SOC), BarSlot(GridDragState.JOURNEY), GridSlot, GridSlot)
            } else rows
        }
    }
}
