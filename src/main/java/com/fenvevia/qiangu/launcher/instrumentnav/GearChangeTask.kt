package com.fenvevia.qiangu.launcher.instrumentnav

import android.content.Context
import android.util.Log

/**
 * Applies a gear reading taken off the main thread: a valid gear refreshes the instrument-cast
 * center page for the current display; a failed read (-1) changes nothing.
 */
class GearChangeTask(
    private val gear: Int,
    private val context: Context,
    private val reason: String,
) : Runnable {

    override fun run() {
        Log.i(InstrumentNavLog.TAG, "gear=$gear reason=$reason")
        if (gear < 0) return
        InstrumentCastCenterHost.refreshAfterDisplayChange(context)
    }
}
