/*
 * Runnable that acts on a channel key by kind: it activates or deactivates the channel, stops the
 * sound if the key still matches, or forces a fallback channel for any other kind value.
 */
package app.launcher.task

import com.fenvevia.qiangu.launcher.vehicle.VehiclePushFirstHub

class PushRunnable(
    private val key: String,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            KIND_ACTIVATE -> VehiclePushFirstHub.activateChannel(key)
            KIND_DEACTIVATE -> VehiclePushFirstHub.deactivateChannel(key)
            KIND_CYNETOR_DONE -> {
                // A late completion for an earlier path leaves newer playback running.
                if (CyneTorSound.currentPath == key) {
                    CyneTorSound.stopAll()
                }
            }
            else -> VehiclePushFirstHub.forceFallbackChannel(key)
        }
    }

    private companion object {
        const val KIND_CYNETOR_DONE = 0
        const val KIND_ACTIVATE = 1
        const val KIND_DEACTIVATE = 2
    }
}
