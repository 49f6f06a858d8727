/*
 * A compile-time constant, so Kotlin inlines it at each logging call site.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

/** 仪表投屏与仪表导航日志共用的标签。 */
object InstrumentNavLog {
    const val TAG = "InstrumentNav"
}
