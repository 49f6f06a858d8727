package app.boot

/**
 * Result of an AC power write: on success the bridge takes the new power state as a push would
 * ([NavBarAcBridge.handlePowerState]) and publishes it; on failure the state is read again.
 */
class PowerWriteCallback(val on: Boolean, val kind: Int) : (Boolean) -> Any? {
    override fun invoke(success: Boolean): Any? {
        val bridge = NavBarAcBridge
        if (!success) {
            bridge.refreshState("write-failed:power")
            return Unit
        }
        bridge.handlePowerState(on)
        bridge.publishStateIfChanged()
        return Unit
    }
}
