/*
 * Turns core-service events into door-state updates for CyneTorMonitor. A reconnect while the
 * monitor is started triggers a full door resync on the monitor's executor. A notification is
 * dropped unless the monitor is started, the payload is non-null and a matching door or trunk
 * subscription exists. Side-door events go straight to the monitor's notify methods. The trunk is
 * decoded here and queued as a DoorStateTask on the main handler.
 */
package app.cynetor

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.rentadex.RentaDexValues
import org.json.JSONObject

internal class AcNotificationHandler : AcCoreServiceClient.Listener {
    override fun onConnectionChanged(connected: Boolean) {
        // Only a connection resyncs, and a disconnect is ignored. The sync runs on the monitor's
        // executor rather than the caller's thread.
        if (connected && CyneTorMonitor.isStarted()) {
            CyneTorMonitor.executor.execute { CyneTorMonitor.syncDoors(false) }
        }
    }

    override fun onNotification(event: String, data: JSONObject?) {
        if (!CyneTorMonitor.isStarted() || data == null) {
            return
        }

        // Event names not listed here fall through and are ignored.
        when (event) {
            "rightRearDoorChanged" -> {
                if (!CyneTorMonitor.hasDoorSubscribers()) {
                    return
                }
                // A payload without "state" passes Int.MIN_VALUE on, and the result of
                // isUnsolicited becomes the last argument.
                CyneTorMonitor.notifyRightRearDoor(
                    data.optInt("state", Int.MIN_VALUE),
                    CyneTorMonitor.isUnsolicited(data)
                )
            }
            "leftFrontDoorChanged" -> {
                if (!CyneTorMonitor.hasDoorSubscribers()) {
                    return
                }
                // The Boolean picks the side of notifyFrontDoors: true for the left front door
                // here, false for the right front door below.
                CyneTorMonitor.notifyFrontDoors(
                    data.optInt("state", Int.MIN_VALUE),
                    true,
                    CyneTorMonitor.isUnsolicited(data)
                )
            }
            "leftRearDoorChanged" -> {
                if (!CyneTorMonitor.hasDoorSubscribers()) {
                    return
                }
                CyneTorMonitor.notifyLeftRearDoor(
                    data.optInt("state", Int.MIN_VALUE),
                    CyneTorMonitor.isUnsolicited(data)
                )
            }
            "rightFrontDoorChanged" -> {
                if (!CyneTorMonitor.hasDoorSubscribers()) {
                    return
                }
                CyneTorMonitor.notifyFrontDoors(
                    data.optInt("state", Int.MIN_VALUE),
                    false,
                    CyneTorMonitor.isUnsolicited(data)
                )
            }
            "trunkChanged" -> {
                // The trunk is gated by its own retain count, so it is handled even when no door
                // subscriber exists.
                if (CyneTorMonitor.getTrunkRetainCount().get() <= 0) {
                    return
                }
                val notifyListeners = CyneTorMonitor.isUnsolicited(data)
                // An explicit "on" flag wins over "state", so {"on": true} gives open whatever
                // "state" holds. "state" alone is decided by isTrunkOpen, and a payload with
                // neither key is read as closed.
                val isOpen = if (data.has("on")) {
                    data.optBoolean("on", false)
                } else {
                    val state = data.optInt("state", Int.MIN_VALUE)
                    state != Int.MIN_VALUE && RentaDexValues.isTrunkOpen(state)
                }
                CyneTorMonitor.mainHandler.post(DoorStateTask(VehicleDoor.TRUNK, isOpen, notifyListeners))
            }
        }
    }
}
