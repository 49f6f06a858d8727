package app.launcher.nav

import android.widget.ImageButton
import android.widget.TextView
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatVentSide

/** A nav-bar seat ventilation button and its level label. */
class SeatVentItem(val side: SeatVentSide, val button: ImageButton, val text: TextView) {
    val ventSide: SeatVentSide get() = side
}

/** A nav-bar seat heating button and its level label. */
class SeatHeatItem(val side: SeatHeatSide, val button: ImageButton, val text: TextView) {
    val heatSide: SeatHeatSide get() = side
}
