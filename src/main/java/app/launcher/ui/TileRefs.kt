/*
 * Pairs a SeatVentSide with its tile, status and icon ids.
 */
package app.launcher.ui

import com.fenvevia.qiangu.launcher.setting.SeatVentSide

data class TileRefs(val side: SeatVentSide, val tileId: Int, val statusId: Int, val iconId: Int)
