package app.launcher.ui

import android.content.Context
import app.drag.GridDragState
import app.drag.HubPlacement
import app.util.LauncherUtils

/** The top-hub tiles, in their default order, and whether the user shows each. */
object TopHubTileRegistry {
    val tiles: List<TopHubTile> = GridDragState.entries

    /** A tile is shown unless its visibility pref was switched off. */
    fun isVisible(context: Context, tile: TopHubTile): Boolean =
        LauncherUtils.getPrefs(context).getBoolean(tile.key, true)
}

/** A top-hub tile is one entry of the reorder grid's tile set. */
typealias TopHubTile = GridDragState

/** The tile's visibility pref. */
val TopHubTile.prefKey: String get() = key

/** SOC and JOURNEY are bars laid out as whole rows of their own. */
val TopHubTile.isStandalone: Boolean get() = placement == HubPlacement.BAR
