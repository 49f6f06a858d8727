/*
 * Runnable that reports one door's open state to a DoorEventDispatcher. Kind 0 to 3 picks the left
 * front, right front, left rear and right rear door, and any other value picks the trunk.
 */
package app.cynetor

internal class DoorListenerTask(
    private val listener: app.solvivia.DoorEventDispatcher,
    private val value: Boolean,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            // The third argument is always true, the same flag DoorStateTask passes for a first
            // reading or a resync rather than a live change.
            0 -> listener.dispatchDoorEvent(app.cynetor.VehicleDoor.LEFT_FRONT, value, true)
            1 -> listener.dispatchDoorEvent(app.cynetor.VehicleDoor.RIGHT_FRONT, value, true)
            2 -> listener.dispatchDoorEvent(app.cynetor.VehicleDoor.LEFT_REAR, value, true)
            3 -> listener.dispatchDoorEvent(app.cynetor.VehicleDoor.RIGHT_REAR, value, true)
            else -> listener.dispatchDoorEvent(app.cynetor.VehicleDoor.TRUNK, value, true)
        }
    }
}
