/*
 * A Runnable that forwards its mode, context, reason and callback to NavBarAcBridge: kind 0 goes
 * to the compressor setter, kind 1 to ventilation, and any other kind to the cycle setter. All
 * three calls pass a fixed 3 as the second argument.
 */
package app.boot

import android.content.Context

class ThemeActionRunnable(
    private val mode: Int,
    private val kind: Int,
    private val context: Context,
    private val reason: String,
    private val callback: ThemeCallback?,
) : Runnable {
    /**
     * Shorthand for a ventilation request with mode 1 and the reason ventOn.
     */
    constructor(
        callback: ThemeCallback,
        context: Context,
    ) : this(1, 1, context, "ventOn", callback)

    override fun run() {
        when (kind) {
            0 -> NavBarAcBridge.setCompressorWhenReady(
                mode,
                3,
                context,
                reason,
                callback,
            )
            1 -> NavBarAcBridge.setVentilationWhenReady(
                mode,
                3,
                context,
                reason,
                callback,
            )
            else -> NavBarAcBridge.setCycleWhenReady(mode, 3, context, reason, callback)
        }
    }
}
