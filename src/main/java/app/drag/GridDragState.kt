package app.drag

import com.fenvevia.qiangu.launcher.R

/**
 * The top-hub tiles the reorder grid moves. SOC and JOURNEY are bars that move as whole rows; the
 * others sit in the four-column grid. [key] is the tile's visibility pref, [kind] its row label.
 */
enum class GridDragState(val kind: String, val viewId: Int, val placement: HubPlacement) {
    SOC("soc", R.id.top_hub_tile_soc, HubPlacement.BAR),
    JOURNEY("journey", R.id.top_hub_tile_journey, HubPlacement.BAR),
    RANGE("range", R.id.top_hub_tile_range, HubPlacement.GRID),
    CONSUMPTION("consumption", R.id.top_hub_tile_consumption, HubPlacement.GRID),
    ODOMETER("odometer", R.id.top_hub_tile_odometer, HubPlacement.GRID),
    TYRE("tyre", R.id.top_hub_tile_tyre, HubPlacement.GRID),
    CLIMATE("climate", R.id.top_hub_tile_climate, HubPlacement.SECONDARY_ROW),
    WEATHER("weather", R.id.top_hub_tile_weather, HubPlacement.SECONDARY_ROW);

    val key: String get() = "top_hub_tile_${kind}_visible"

    companion object {
        @JvmStatic
        fun fromViewId(viewId: Int): GridDragState? = entries.firstOrNull { it.viewId == viewId }
    }
}
