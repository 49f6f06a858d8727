package app.launcher.ui

import android.view.View
import android.widget.SeekBar

/**
 * The hub's percent sliders. Each kind stores its slider under one pref as the user drags it:
 * 0 the desktop cards' opacity (re-applied to the desktop when the drag ends), 2 the top
 * spectrum's brightness, 6 the launcher scale, 7 the flag page's opacity, 8 the top spectrum's
 * opacity, 9 the status bar's opacity, 10 the top edge's pulse.
 */
class SpectrumSeekListener(
    private val panel: DeskPanelController,
    private val root: View,
    private val kind: Int,
) : SeekBar.OnSeekBarChangeListener {

    private val key: String?
        get() = when (kind) {
            0 -> "card_alpha_percent"
            2 -> "top_spectrum_brightness_percent"
            6 -> "launcher_scale_percent"
            7 -> "top_flag_page_alpha_percent"
            8 -> "top_spectrum_alpha_percent"
            9 -> "status_bar_alpha_percent"
            10 -> "top_edge_pulse_percent"
            else -> null
        }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set from code (seeding the slider) is not written back.
        if (!fromUser) return
        val prefKey = key ?: return
        panel.activity.prefs().edit().putInt(prefKey, progress).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (kind == 0) panel.activity.appearanceController?.applyAppearance(force = true)
    }
}
