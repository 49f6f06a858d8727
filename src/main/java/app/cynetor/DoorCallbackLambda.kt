/*
 * Fixed ResultCallback instances, one per door, that forward an integer door reading to
 * CyneTorMonitor with the last argument set to true.
 */
package app.cynetor

import app.callback.ResultCallback

internal class DoorCallbackLambda(
    private val index: Int
) : ResultCallback {
    /**
     * p1 must be a non-null Number or the cast throws. Index 0 and 1 are the left and right sides
     * of notifyFrontDoors, and any index other than 0 to 3 goes to the trunk.
     */
    override fun invoke(p1: Any?): Any {
        when (index) {
            0 -> CyneTorMonitor.notifyFrontDoors((p1 as Number).toInt(), true, true)
            1 -> CyneTorMonitor.notifyFrontDoors((p1 as Number).toInt(), false, true)
            2 -> CyneTorMonitor.notifyLeftRearDoor((p1 as Number).toInt(), true)
            3 -> CyneTorMonitor.notifyRightRearDoor((p1 as Number).toInt(), true)
            else -> CyneTorMonitor.postDoorState(VehicleDoor.TRUNK, (p1 as Number).toInt(), true)
        }
        return Unit
    }

    /**
     * Shared instances, so every caller gets the same callback object for a given door.
     */
    companion object {
        @JvmField
        val driverDoorCallback: ResultCallback = DoorCallbackLambda(0)

        @JvmField
        val passengerDoorCallback: ResultCallback = DoorCallbackLambda(1)

        @JvmField
        val leftRearDoorCallback: ResultCallback = DoorCallbackLambda(2)

        @JvmField
        val rightRearDoorCallback: ResultCallback = DoorCallbackLambda(3)

        @JvmField
        val trunkCallback: ResultCallback = DoorCallbackLambda(4)
    }
}
