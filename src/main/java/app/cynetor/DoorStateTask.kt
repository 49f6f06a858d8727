package app.cynetor

internal class DoorStateTask(
    private val door: app.cynetor.VehicleDoor,
    private val open: Boolean,
    private val notifyListeners: Boolean
) : Runnable {
    override fun run() {
        // Door events arriving while the monitor is stopped are dropped.
        if (!CyneTorMonitor.isStarted()) {
            return
        }

        val prev = when (door) {
            app.cynetor.VehicleDoor.LEFT_FRONT -> CyneTorMonitor.getLeftFrontState()
            app.cynetor.VehicleDoor.RIGHT_FRONT -> CyneTorMonitor.getRightFrontState()
            app.cynetor.VehicleDoor.LEFT_REAR -> CyneTorMonitor.getLeftRearState()
            app.cynetor.VehicleDoor.RIGHT_REAR -> CyneTorMonitor.getRightRearState()
            app.cynetor.VehicleDoor.TRUNK -> CyneTorMonitor.getTrunkState()
        }
        // A repeated state is ignored. A null previous state means the door's first reading, so it
        // always passes.
        if (prev == open) {
            return
        }

        when (door) {
            app.cynetor.VehicleDoor.LEFT_FRONT -> CyneTorMonitor.setLeftFrontState(open)
            app.cynetor.VehicleDoor.RIGHT_FRONT -> CyneTorMonitor.setRightFrontState(open)
            app.cynetor.VehicleDoor.LEFT_REAR -> CyneTorMonitor.setLeftRearState(open)
            app.cynetor.VehicleDoor.RIGHT_REAR -> CyneTorMonitor.setRightRearState(open)
            app.cynetor.VehicleDoor.TRUNK -> CyneTorMonitor.setTrunkState(open)
        }

        // Only a live change of a known door goes to the rule match; a door's first reading or a
        // resync re-runs the rules waiting on unread doors (the dispatcher's reset).
        val liveChange = notifyListeners && prev != null
        for (listener in CyneTorMonitor.pendingRearCallbacks) {
            listener.dispatchDoorEvent(door, open, !liveChange)
        }

        // A trunk change is also copied into the state read by updateDoorStates. Front listeners
        // get the caller's flag.
        if (door == app.cynetor.VehicleDoor.TRUNK && CyneTorMonitor.getRearLeftLastState() != open) {
            CyneTorMonitor.setRearLeftLastState(open)
            for (listener in CyneTorMonitor.pendingFrontCallbacks) {
                listener.updateTrunk(open, notifyListeners)
            }
        }
    }
}
