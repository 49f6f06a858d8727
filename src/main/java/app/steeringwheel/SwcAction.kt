/*
 * Ready-made callbacks that move the temperature or fan level one step up or down through
 * NavBarAcBridge.
 */
package app.steeringwheel

import app.boot.NavBarAcBridge

/** 语音空调面板按钮的调节动作（每次一档）。 */
object SwcAction {
    @JvmField val rearTempUp: () -> Unit = { NavBarAcBridge.adjustTemp(1) }
    @JvmField val rearTempDown: () -> Unit = { NavBarAcBridge.adjustTemp(-1) }
    @JvmField val rearWindUp: () -> Unit = { NavBarAcBridge.adjustWind(1) }
    @JvmField val rearWindDown: () -> Unit = { NavBarAcBridge.adjustWind(-1) }
}
