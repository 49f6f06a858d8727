package app.boot

/** Receives the climate state that [NavBarAcBridge] publishes, on the main thread. */
interface AcStateListener {
    fun onStateChanged(
        powerOn: Boolean, temp: Int, passengerTemp: Int, wind: Int,
        compressorOn: Boolean, windMode: Int, cycleInternal: Boolean, zoneDual: Boolean,
        frontDefrost: Boolean, rearDefrost: Boolean, ventilationOn: Boolean, autoMode: Boolean,
    )

    /** The connection or UI-ready state changed; read it from the bridge. */
    fun onConnection()

    /** Whether a power reading exists changed; read it from the bridge. */
    fun onPowerReading()
}
