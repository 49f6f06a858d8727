/*
 * Reports an attach as stale once attachGen has moved on from the captured generation, or once the
 * captured Surface is no longer valid.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import android.view.Surface

/** 校验本次 attach 是否已过期：代次已变或 Surface 已失效。 */
internal class AttachResultCheck(
    private val gen: Int,
    private val surf: Surface,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return gen != InstrumentCastCenterHost.attachGen || !surf.isValid
    }
}
