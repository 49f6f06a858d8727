/*
 * A Function0 that runs one navigation bar bridge action picked by kind: a temperature or wind
 * step, showing the app list, or notifying every NavBarAcBridge state listener of a connection or
 * a power reading. The companion holds four shared instances for the adjustment kinds so callers
 * reuse them.
 */
package app.boot

import android.util.Log
import kotlin.jvm.internal.Lambda

class NavBridgeCallback : Lambda<Unit>, Function0<Unit> {

    @JvmField
    val kind: Int

    /**
     * The no-argument form sets kind 4, which shows the app list.
     */
    constructor() : super(0) {
        kind = 4
    }

    constructor(arity: Int, kind: Int) : super(arity) {
        this.kind = kind
    }

    constructor(flag: Boolean, kind: Int) : super(0) {
        this.kind = kind
    }

    override fun invoke() {
        when (kind) {
            // Kinds 0 to 3 each step a value by one in the direction given by the sign.
            0 -> { val t = NavBarAcBridge; t.adjustTemp(1) }
            1 -> { val t = NavBarAcBridge; t.adjustPassengerTemp(-1) }
            2 -> { val t = NavBarAcBridge; t.adjustPassengerTemp(1) }
            3 -> { val t = NavBarAcBridge; t.adjustWind(-1) }
            4 -> { AppListOverlay.instance.onShow() }
            // Each listener call is wrapped on its own, so one throwing listener is logged and the
            // remaining listeners are still notified.
            5 -> {
                val listeners = NavBarAcBridge.stateListeners
                for (listener in listeners) {
                    val result: Result<Unit> = try {
                        listener.onConnection()
                        Result.success(Unit)
                    } catch (throwable: Throwable) {
                        Result.failure(throwable)
                    }
                    val exception = result.exceptionOrNull()
                    if (exception != null) {
                        Log.w("NavBarAcBridge", "notifyConnection", exception)
                    }
                }
            }
            else -> {
                val listeners = NavBarAcBridge.stateListeners
                for (listener in listeners) {
                    val result: Result<Unit> = try {
                        listener.onPowerReading()
                        Result.success(Unit)
                    } catch (throwable: Throwable) {
                        Result.failure(throwable)
                    }
                    val exception = result.exceptionOrNull()
                    if (exception != null) {
                        Log.w("NavBarAcBridge", "notifyPowerReading", exception)
                    }
                }
            }
        }
    }

    companion object {
        @JvmField
        val tempUp = NavBridgeCallback(0, 0)

        @JvmField
        val passengerTempDown = NavBridgeCallback(0, 1)

        @JvmField
        val passengerTempUp = NavBridgeCallback(0, 2)

        @JvmField
        val windDown = NavBridgeCallback(0, 3)
    }
}
