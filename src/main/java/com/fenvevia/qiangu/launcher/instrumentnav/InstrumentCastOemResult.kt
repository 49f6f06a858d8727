/*
 * Immutable value bundling an ok flag, a moved flag and a log string.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

data class InstrumentCastOemResult(
    val ok: Boolean,
    val moved: Boolean,
    val log: String,
)
