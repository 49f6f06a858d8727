package app.trafficlight

import android.content.Context
import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus
import com.fenvevia.qiangu.launcher.gearbox.GearboxValues

/** The countdown overlay steps aside while reversing (the camera view owns the screen). */
object GearResult {
    fun isBlocked(context: Context): Boolean =
        GearboxStateBus.currentGear() == GearboxValues.GEAR_R
}
