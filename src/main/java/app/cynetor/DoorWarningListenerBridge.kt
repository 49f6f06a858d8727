/*
 * Receiver kept in CyneTorMonitor.pendingFrontCallbacks that applies one door's new state to the
 * overlay and to CyneTorSound. For each side door, the panel blinks only while the visual door
 * warning is on, but the state always goes on to CyneTorSound with the caller's flag. The trunk is
 * gated by its own switch for both blinking and sound. Every method reads the switches and the
 * overlay again on each call, so a preference change takes effect with the next update.
 */
package app.cynetor

import android.accessibilityservice.AccessibilityService

internal class DoorWarningListenerBridge(
    private val service: AccessibilityService
) {
    fun updateDriverDoor(open: Boolean, animate: Boolean) {
        if (DoorWarningController.isDoorWarningEnabled(service.applicationContext)) {
            // With no overlay, for example when only sound is enabled, the blink is skipped and
            // only the sound update runs.
            DoorWarningController.overlay?.let { it.setBlinking(it.frontLeftPanel, open, DoorPosition.DRIVER) }
        }
        CyneTorSound.onDoorChanged(
            service.applicationContext,
            open,
            DoorPosition.DRIVER,
            animate
        )
    }

    fun updateLeftRearDoor(open: Boolean, animate: Boolean) {
        if (DoorWarningController.isDoorWarningEnabled(service.applicationContext)) {
            DoorWarningController.overlay?.let { it.setBlinking(it.rearLeftPanel, open, DoorPosition.LEFT_REAR) }
        }
        CyneTorSound.onDoorChanged(
            service.applicationContext,
            open,
            DoorPosition.LEFT_REAR,
            animate
        )
    }

    fun updatePassengerDoor(open: Boolean, animate: Boolean) {
        if (DoorWarningController.isDoorWarningEnabled(service.applicationContext)) {
            DoorWarningController.overlay?.let { it.setBlinking(it.frontRightPanel, open, DoorPosition.PASSENGER) }
        }
        CyneTorSound.onDoorChanged(
            service.applicationContext,
            open,
            DoorPosition.PASSENGER,
            animate
        )
    }

    fun updateRightRearDoor(open: Boolean, animate: Boolean) {
        if (DoorWarningController.isDoorWarningEnabled(service.applicationContext)) {
            DoorWarningController.overlay?.let { it.setBlinking(it.rearRightPanel, open, DoorPosition.RIGHT_REAR) }
        }
        CyneTorSound.onDoorChanged(
            service.applicationContext,
            open,
            DoorPosition.RIGHT_REAR,
            animate
        )
    }

    /**
     * With the trunk switch off, the panel keeps whatever blink state it had, and CyneTorSound is
     * told the trunk is closed whatever the real state.
     */
    fun updateTrunk(open: Boolean, animate: Boolean) {
        val context = service.applicationContext
        val overlay = DoorWarningController.overlay
        val trunkOpen = open
        if (DoorWarningController.isTrunkWarningEnabled(context)) {
            overlay?.setBlinking(overlay.overlayExtraPanel, trunkOpen, DoorPosition.TRUNK)
        }
        CyneTorSound.onDoorChanged(
            context,
            trunkOpen && DoorWarningController.isTrunkWarningEnabled(context),
            DoorPosition.TRUNK,
            animate
        )
    }
}
