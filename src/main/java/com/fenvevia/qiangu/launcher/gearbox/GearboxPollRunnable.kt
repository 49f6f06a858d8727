/*
 * One fallback poll tick; the gear state bus decides whether it is idle.
 */
package com.fenvevia.qiangu.launcher.gearbox

/** 档位兜底轮询的一拍：没有进行中的读取时补读一次。 */
object GearboxPollRunnable {

    fun poll() = GearboxStateBus.queryIfIdle()
}
