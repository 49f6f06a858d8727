/*
 * Runnable posted by DoorWarningController.attachListener that replays one stored door state to a
 * bridge. Kind 0 to 3 picks passenger, left rear, right rear and trunk, any other value picks the
 * driver door, and the flag is always true.
 */
package app.cynetor

internal class ListenerCallbackTask(
    private val listener: DoorWarningListenerBridge,
    private val value: Boolean,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> listener.updatePassengerDoor(value, true)
            1 -> listener.updateLeftRearDoor(value, true)
            2 -> listener.updateRightRearDoor(value, true)
            3 -> listener.updateTrunk(value, true)
            else -> listener.updateDriverDoor(value, true)
        }
    }
}
