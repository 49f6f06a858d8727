/*
 * Applies a fixed size and margin preset, chosen by mode, to LinearLayout parameters. Every preset
 * resets weight to 0.
 */
package app.launcher.ui

import android.widget.LinearLayout

internal class LayoutParamsUpdater(private val size: Int, private val margin: Int, private val mode: Int) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(p: LinearLayout.LayoutParams) {
        when (mode) {
            0 -> { p.width = size; p.height = size; p.weight = 0f; p.marginStart = margin }
            // Mode 1 uses margin as the height and sets the start margin to 0.
            1 -> { p.width = size; p.height = margin; p.marginStart = 0; p.weight = 0f }
            // Mode 2 leaves width unchanged.
            2 -> { p.height = size; p.weight = 0f; p.marginStart = margin }
            3 -> { p.width = size; p.height = size; p.weight = 0f; p.marginStart = margin }
            else -> { p.height = size; p.width = size; p.weight = 0f; p.marginStart = margin }
        }
    }
}
