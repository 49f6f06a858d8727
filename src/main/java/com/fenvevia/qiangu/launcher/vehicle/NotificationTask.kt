package com.fenvevia.qiangu.launcher.vehicle

import app.boot.NavBarAcBridge
import com.fenvevia.qiangu.launcher.ac.AcStateSnapshot
import org.json.JSONObject

/**
 * A climate push from the core, handled on the main thread by [NavBarAcBridge]: power pushes go
 * to handlePowerState, value pushes are merged as a one-field snapshot under the getAc* keys.
 */
class NotificationTask(
    private val type: String,
    private val data: JSONObject?,
) : Runnable {

    override fun run() {
        when (type) {
            "acStarted" -> NavBarAcBridge.handlePowerState(true)
            "acStoped" -> NavBarAcBridge.handlePowerState(false)
            "acModuleReady" -> NavBarAcBridge.refreshState("push:refresh")
            "acTemperatureChanged" -> {
                val area = data?.optInt("area", 1) ?: 1
                apply(if (area == 2) "passengerTemp" else "driverTemp", "value")
            }
            "acWindLevelChanged" -> apply("windLevel", "level")
            "acCompressorModeChanged" -> apply("compressorMode", "mode")
            "acWindModeChanged" -> apply("windMode", "mode")
            "acCycleModeChanged" -> apply("cycleMode", "mode")
            "acTemperatureControlModeChanged" -> apply("tempZoneMode", "mode")
            "acControlModeChanged" -> apply("controlMode", "mode")
            "acVentilationStateChanged" -> apply("ventilation", "state")
            "acDefrostStateChanged" -> {
                // Area 1 is front; any other area is rear.
                val area = data?.optInt("area", 1) ?: 1
                apply(if (area == 1) "frontDefrost" else "rearDefrost", "state")
            }
        }
    }

    private fun apply(snapshotKey: String, pushKey: String) {
        val push = data ?: return
        if (!push.has(pushKey)) return
        val fields = JSONObject().put(snapshotKey, push.optInt(pushKey, -1))
        NavBarAcBridge.applySnapshot(AcStateSnapshot.fromGetAcState(fields))
    }
}
