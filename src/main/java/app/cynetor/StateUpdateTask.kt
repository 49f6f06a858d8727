/*
 * Runnable that applies one queued update. Kinds 0, 1, 3 and 4 store a new door state in
 * CyneTorMonitor and fan it out to every bridge in pendingFrontCallbacks with the caller's flag.
 * Kind 2 pushes both front doors at once, and any other kind runs the music state rebuild. Door
 * kinds do nothing once the monitor is no longer started.
 */
package app.cynetor

import app.music.MusicPlaybackHub

internal class StateUpdateTask(
    private val kind: Int,
    private val value: Boolean,
    private val notifyListeners: Boolean
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 is the passenger door. The update runs only on a real change, and a
                // stored null differs from both true and false, so a door's first reading always
                // goes through.
                if (CyneTorMonitor.isStarted() && CyneTorMonitor.getDriveSideRightOpen() != value) {
                    CyneTorMonitor.setDriveSideRightOpen(value)
                    for (listener in CyneTorMonitor.pendingFrontCallbacks) {
                        listener.updatePassengerDoor(value, notifyListeners)
                    }
                }
            }
            1 -> {
                if (CyneTorMonitor.isStarted() && CyneTorMonitor.getFrontLeftLastState() != value) {
                    CyneTorMonitor.setFrontLeftLastState(value)
                    for (listener in CyneTorMonitor.pendingFrontCallbacks) {
                        listener.updateLeftRearDoor(value, notifyListeners)
                    }
                }
            }
            2 -> {
                // Both front doors at once; the second flag carries the passenger door state
                if (CyneTorMonitor.isStarted()) {
                    // Nothing is stored or compared here, and each bridge gets the flag true for
                    // both doors.
                    for (listener in CyneTorMonitor.pendingFrontCallbacks) {
                        listener.updateDriverDoor(value, true)
                        listener.updatePassengerDoor(notifyListeners, true)
                    }
                }
            }
            3 -> {
                if (CyneTorMonitor.isStarted() && CyneTorMonitor.getFrontRightLastState() != value) {
                    CyneTorMonitor.setFrontRightLastState(value)
                    for (listener in CyneTorMonitor.pendingFrontCallbacks) {
                        listener.updateRightRearDoor(value, notifyListeners)
                    }
                }
            }
            4 -> {
                // Kind 4 is the driver door, stored through setDriveSideLeftOpen.
                if (CyneTorMonitor.isStarted() && CyneTorMonitor.getDriveSideLeftOpen() != value) {
                    CyneTorMonitor.setDriveSideLeftOpen(value)
                    for (listener in CyneTorMonitor.pendingFrontCallbacks) {
                        listener.updateDriverDoor(value, notifyListeners)
                    }
                }
            }
            else -> {
                // Shared atomic flags that this pass reads and clears.
                val updatePending = MusicPlaybackHub.getUpdatePending()
                val forceNext = MusicPlaybackHub.getForceNext()
                val updateRequested = MusicPlaybackHub.getUpdateRequested()
                try {
                    // Rebuild again while another update was requested during the pass
                    do {
                        updateRequested.set(false)
                        // A pending forceNext or a true value turns the listener flag off. For
                        // example, value=false, notifyListeners=true and forceNext set give
                        // rebuildState(false, false) on the first pass. If another request arrives
                        // meanwhile, the next pass gives rebuildState(false, true), unless
                        // forceNext is set again.
                        val forceUpdate = forceNext.getAndSet(false) || value
                        MusicPlaybackHub.rebuildState(value, notifyListeners && !forceUpdate)
                    } while (updateRequested.getAndSet(false))
                } finally {
                    // The pending flag is cleared even if a rebuild throws. A request still set at
                    // that point, such as one left by a failed pass, is handed on to requestUpdate
                    // instead of being lost.
                    updatePending.set(false)
                    if (updateRequested.get()) {
                        MusicPlaybackHub.requestUpdate(false, !forceNext.get())
                    }
                }
            }
        }
    }
}
