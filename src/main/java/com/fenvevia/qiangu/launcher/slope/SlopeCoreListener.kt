package com.fenvevia.qiangu.launcher.slope

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.gearbox.GearboxTaskRunner

import org.json.JSONObject

/** Core connection / push listener of [SlopeStateBus]. */
object SlopeCoreListener : AcCoreServiceClient.Listener {

    override fun onConnectionChanged(connected: Boolean) {
        // A reconnect during a session triggers a fresh query off the main thread.
        if (connected && SlopeStateBus.isActive()) {
            SlopeStateBus.worker.execute(GearboxTaskRunner(23))
        }
    }

    override fun onNotification(event: String?, data: JSONObject?) {
        if (!SlopeStateBus.isActive() || data == null) return
        if (event != SlopeIpc.EVENT_SLOPE_CHANGED) return
        SlopeStateBus.publishFromJson(data)
    }

    fun queryStatesOnReconnect() {
        SlopeStateBus.query()
    }
}
