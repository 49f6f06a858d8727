package app.launcher.ui

import android.content.Context
import app.drag.GridDragState
import com.fenvevia.qiangu.launcher.R

/** The top-hub tiles, in their row order, and their pin state in "launcher_prefs". */
object PinnedItemRegistry {
    val items: List<PinnedItem> = GridDragState.entries.map { tile ->
        PinnedItem(tile.key, tile.viewId, labelFor(tile), R.drawable.ic_top_hub_tile)
    }

    private fun labelFor(tile: GridDragState): Int = when (tile) {
        GridDragState.SOC -> R.string.top_hub_tile_soc_title
        GridDragState.JOURNEY -> R.string.top_hub_tile_journey_title
        GridDragState.RANGE -> R.string.top_hub_tile_range_title
        GridDragState.CONSUMPTION -> R.string.top_hub_tile_consumption_title
        GridDragState.ODOMETER -> R.string.top_hub_tile_odometer_title
        GridDragState.TYRE -> R.string.top_hub_tile_tyre_title
        GridDragState.CLIMATE -> R.string.top_hub_tile_climate_title
        GridDragState.WEATHER -> R.string.top_hub_tile_weather_title
    }

    /** The tile's title. */
    fun resolve(context: Context, item: PinnedItem): String = context.getString(item.labelRes)

    /** Only SOC and journey are pinned until the user chooses otherwise. */
    fun isPinned(context: Context, item: PinnedItem): Boolean =
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean(item.intentUri, item.key == GridDragState.SOC.key || item.key == GridDragState.JOURNEY.key)

    /** How many tiles [pinned] counts as pinned. */
    fun countPinned(pinned: (PinnedItem) -> Boolean): Int = items.count(pinned)
}
