package app.boot

/**
 * Result of a defrost write: on success the front ([area] 1) or rear defrost reading becomes
 * [state] and is published; on failure the state is read again.
 */
class DefrostWriteCallback(val area: Int, val state: Int, val kind: Int) : (Boolean) -> Any? {
    override fun invoke(success: Boolean): Any? {
        val bridge = NavBarAcBridge
        if (!success) {
            bridge.refreshState("write-failed:defrost")
            return Unit
        }
        if (area == 1) bridge.cachedFrontDefrost = state else bridge.cachedRearDefrost = state
        bridge.publishStateIfChanged()
        bridge.refreshState("write-ok:defrost")
        return Unit
    }
}
