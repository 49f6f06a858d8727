package app.launcher.ui

import android.view.View
import android.view.ViewGroup
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderGridLayout

/** Lays out the top hub's tiles after the user reordered them or changed which are shown. */
class TopHubController(val activity: MainActivity) {

    /**
     * The grid's children follow [order]: the shown tiles' views first, in that order, then the
     * hidden tiles' views, gone. The SOC and journey bars are shown only when visible.
     */
    fun relayout(
        grid: TopHubReorderGridLayout,
        root: View,
        order: List<TopHubTile>,
        affectedViews: List<View>,
        hiddenViews: List<View>,
        socVisible: Boolean,
        journeyVisible: Boolean,
    ) {
        val ordered = order.mapNotNull { tile -> affectedViews.firstOrNull { it.id == tile.viewId } } +
            affectedViews.filter { view -> order.none { it.viewId == view.id } }
        for (view in ordered + hiddenViews) {
            (view.parent as? ViewGroup)?.removeView(view)
            grid.addView(view)
        }
        ordered.forEach { it.visibility = View.VISIBLE }
        hiddenViews.forEach { it.visibility = View.GONE }
        grid.findViewById<View>(TopHubTile.SOC.viewId)?.visibility = if (socVisible) View.VISIBLE else View.GONE
        grid.findViewById<View>(TopHubTile.JOURNEY.viewId)?.visibility = if (journeyVisible) View.VISIBLE else View.GONE
        root.requestLayout()
    }
}
