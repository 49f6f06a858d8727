/*
 * A Runnable that maps kind to a NavBarAcBridge setter. Kind 0 sets defrost, passing level and
 * mode plus a fixed 3. Kinds 1 to 4 set the compressor, 5 to 8 the cycle, and 9 and above
 * ventilation, each passing level - 1 where the defrost call passes 3. Every branch carries the
 * same mode, context, reason and callback.
 */
package app.boot

import android.content.Context

class ThemeModeRunnable(
    private val level: Int,
    private val mode: Int,
    private val kind: Int,
    private val context: Context,
    private val reason: String,
    private val callback: ThemeCallback,
) : Runnable {
    /**
     * Fixes kind to 0, so a runnable built this way always takes the defrost branch.
     */
    constructor(
        level: Int,
        mode: Int,
        context: Context,
        reason: String,
        callback: ThemeCallback,
    ) : this(level, mode, 0, context, reason, callback)

    override fun run() {
        when (kind) {
            0 -> NavBarAcBridge.setDefrostWhenReady(
                level,
                mode,
                3,
                context,
                reason,
                callback,
            )
            1, 2, 3, 4 -> NavBarAcBridge.setCompressorWhenReady(
                mode,
                level - 1,
                context,
                reason,
                callback,
            )
            5, 6, 7, 8 -> NavBarAcBridge.setCycleWhenReady(
                mode,
                level - 1,
                context,
                reason,
                callback,
            )
            9, 10, 11 -> NavBarAcBridge.setVentilationWhenReady(
                mode,
                level - 1,
                context,
                reason,
                callback,
            )
            else -> NavBarAcBridge.setVentilationWhenReady(
                mode,
                level - 1,
                context,
                reason,
                callback,
            )
        }
    }
}
