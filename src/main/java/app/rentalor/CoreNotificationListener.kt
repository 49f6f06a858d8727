/*
 * Relays core-service notifications into EngineStateMonitor while it has at least one holder. A
 * reconnect or a vehicle-module readiness line bumps the generation and queues a task on the
 * monitor's single worker thread. An engine snapshot push goes straight into updateSnapshot, in
 * place of a poll.
 */
package app.rentalor

import app.launcher.task.LauncherTask2
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.json.JSONObject

class CoreNotificationListener : AcCoreServiceClient.Listener {

    override fun onConnectionChanged(connected: Boolean) {
        // Each callback returns early while refCount is zero or below, so events that arrive after
        // the last stop() change nothing.
        if (EngineStateMonitor.refCount.get() <= 0) return
        if (!connected) return
        // Bumping first drops any re-poll queued under the old generation before LauncherTask2
        // kind 14 is queued.
        EngineStateMonitor.bumpGeneration()
        val worker = EngineStateMonitor.worker
        worker.execute(LauncherTask2(14))
    }

    override fun onNotification(event: String, payload: JSONObject?) {
        if (EngineStateMonitor.refCount.get() <= 0) return
        when (event) {
            "vehicleModuleInit" -> {
                val line = payload?.optString("vehicleInitLine", "") ?: ""
                val done = payload?.optBoolean("vehicleModulesDone", false) ?: false
                // This fires when the init line holds both of the first two marker texts, when
                // vehicleModulesDone is true, or when the line holds the third marker. With no
                // payload, the line is empty and the flag false, so nothing happens.
                if ((line.contains("发动机", ignoreCase = false) &&
                    line.contains("好了", ignoreCase = false)) ||
                    done ||
                    line.contains("帮手齐了", ignoreCase = false)
                ) {
                    EngineStateMonitor.bumpGeneration()
                    val worker = EngineStateMonitor.worker
                    worker.execute(LauncherTask2(15))
                }
            }

            "engineSnapshotChanged" -> {
                if (payload == null) return
                // A pushed snapshot counts as a good read, so onEngineError's failure streak
                // restarts at zero and queued re-polls are dropped.
                EngineStateMonitor.failCount = 0
                EngineStateMonitor.bumpGeneration()
                // Absent fail keys and speed are passed as null, so updateSnapshot infers or keeps
                // them. Absent accel and brake become -1.
                EngineStateMonitor.updateSnapshot(
                    rpm = payload.optInt("rpm", 0),
                    motorRpm = payload.optInt("motorRpm", 0),
                    accel = payload.optInt("accel", -1),
                    brake = payload.optInt("brake", -1),
                    motorReadFail = if (payload.has("engineMotorReadFail")) payload.optBoolean(
                        "engineMotorReadFail",
                        false
                    ) else null,
                    engineReadFail = if (payload.has("engineRpmReadFail")) payload.optBoolean(
                        "engineRpmReadFail",
                        false
                    ) else null,
                    speedKmh = if (payload.has("speedKmh")) payload.optInt("speedKmh", -1) else null
                )
            }
        }
    }
}
