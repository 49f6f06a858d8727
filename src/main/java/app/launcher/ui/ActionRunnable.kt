/*
 * Runs a stored callback as a Runnable; kind 21 also increments NavBarAcBridge.applyCounter before
 * the call and calls NavBarAcBridge.scheduleUpdate after it.
 */
package app.launcher.ui

import app.boot.NavBarAcBridge
import app.boot.NavBarActionLambda

class ActionRunnable(
    private val kind: Int,
    private val action: () -> Any?,
) : Runnable {
    constructor() : this(17, NavBarActionLambda.DEFAULT)

    override fun run() {
        when (kind) {
            21 -> {
                NavBarAcBridge.applyCounter.incrementAndGet()
                this.action.invoke()
                NavBarAcBridge.scheduleUpdate()
            }
            else -> this.action.invoke()
        }
    }
}
