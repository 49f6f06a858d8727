package app.launcher.ui

import com.fenvevia.qiangu.launcher.setting.SeatHeatSide

/** One seat-heat button of the desktop tile: the seat side it drives and its button, text and icon views. */
data class SeatHeatItem(
    val side: SeatHeatSide,
    val viewId: Int,
    val textId: Int,
    val iconId: Int,
)
