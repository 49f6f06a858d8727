package app.boot

import android.util.Log

/** Delivers one published climate state to every listener of [NavBarAcBridge]. */
class StateChangedTask(
    val powerOn: Boolean, val temp: Int, val passengerTemp: Int, val wind: Int,
    val compressorOn: Boolean, val windMode: Int, val cycleInternal: Boolean, val zoneDual: Boolean,
    val frontDefrost: Boolean, val rearDefrost: Boolean, val ventilationOn: Boolean, val autoMode: Boolean,
) : () -> Unit {
    override fun invoke() {
        for (listener in NavBarAcBridge.stateListeners) {
            // One listener that throws does not keep the others from being told.
            runCatching {
                listener.onStateChanged(
                    powerOn, temp, passengerTemp, wind, compressorOn, windMode, cycleInternal,
                    zoneDual, frontDefrost, rearDefrost, ventilationOn, autoMode,
                )
            }.onFailure { Log.w("NavBarAcBridge", "notifyState", it) }
        }
    }
}
