package app.launcher.ui

import android.content.Context
import android.content.DialogInterface
import android.view.View
import app.callback.ResultCallback

/**
 * Confirm button of the bar item reset prompt ([ActionClickListener2] kind 2). It gets the same
 * arguments as the click that opened the prompt: the callback resets the item at [index], every
 * chip callback then refreshes from [panel], and the bar of [kind] is redrawn.
 */
class ResetClickListener(
    private val index: Int,
    private val kind: BarType,
    private val context: Context,
    private val panel: View,
    private val callback: ResultCallback,
    private val chips: List<ResultCallback>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback(index)
        for (chip in chips) {
            chip(panel)
        }
        StatusItemBinder.runItemAction(context, kind)
    }
}
