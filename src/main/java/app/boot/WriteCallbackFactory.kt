package app.boot

/**
 * Result of one climate write of [value]: on success the bridge's cached reading is updated at
 * once ([kind] 0 passenger temperature, 1 compressor, 2 control mode, 3 cycle, 4 temperature,
 * 5 temperature zone mode, 6 ventilation, 7 wind level) and published, then a read confirms
 * it; on failure the state is read again.
 */
class WriteCallbackFactory(val value: Int, val kind: Int) : (Boolean) -> Any? {
    override fun invoke(success: Boolean): Any? {
        val bridge = NavBarAcBridge
        if (!success) {
            bridge.refreshState("write-failed")
            return Unit
        }
        when (kind) {
            0 -> bridge.cachedPassengerTemp = value
            1 -> bridge.cachedCompressor = value
            2 -> bridge.cachedControlMode = value
            3 -> bridge.cachedCycle = value
            4 -> bridge.cachedTemp = value
            5 -> bridge.cachedZoneMode = value
            6 -> bridge.cachedVentilation = value
            7 -> {
                bridge.windLevel = value
                if (value > 0) bridge.lastNonZeroWind = value
            }
        }
        bridge.publishStateIfChanged()
        bridge.refreshState("write-ok")
        return Unit
    }
}
