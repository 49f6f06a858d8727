package app.dock.pip

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.apps.LicenseManager
import app.launcher.ui.AppDialog
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

/**
 * The equalizer page of the settings hub: the on/off switch, one slider per band of the 31-band
 * curve, the bass-boost knob, and the preset buttons. Every change goes through [EqualizerEngine];
 * turning it on and picking a preset need an unlocked app ([runGated]).
 */
class EqualizerPanel(val activity: MainActivity) {

    companion object {
        private const val PREFS = "equalizer_trial"
        private const val BANDS = 31

        /** Preset curves over the 31 bands (20 Hz to 20 kHz), in tenths of a dB. */
        @JvmField val curveVocal = intArrayOf(-30, -30, -25, -20, -15, -10, -5, 0, 0, 5, 10, 15, 20, 25, 30, 35, 40, 40, 40, 35, 30, 25, 20, 15, 10, 5, 0, 0, -5, -10, -10)
        @JvmField val curveSmile = intArrayOf(60, 55, 50, 45, 40, 30, 20, 10, 0, -10, -15, -20, -20, -20, -20, -20, -15, -10, -5, 0, 10, 20, 30, 40, 45, 50, 55, 60, 60, 60, 60)
        @JvmField val curveRock = intArrayOf(45, 45, 40, 40, 35, 30, 25, 20, 10, 5, 0, -5, -10, -10, -10, -5, 0, 5, 10, 15, 20, 25, 30, 35, 35, 35, 35, 30, 30, 30, 30)
        @JvmField val curveLow = intArrayOf(70, 70, 65, 60, 55, 50, 40, 30, 20, 10, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        @JvmField val curveMid = intArrayOf(0, 0, 0, 0, 0, 0, 0, 5, 10, 15, 20, 25, 30, 35, 40, 40, 40, 35, 30, 25, 20, 15, 10, 5, 0, 0, 0, 0, 0, 0, 0)
        @JvmField val curveHigh = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 10, 15, 20, 30, 40, 50, 55, 60, 65, 70, 70, 70)

        /** The presets of the "more" list; [MorePreset.key] is stored as the row preset. */
        @JvmField
        val morePresets: List<MorePreset> = listOf(
            MorePreset("vocal", R.string.equalizer_preset_vocal, curveVocal),
            MorePreset("smile", R.string.equalizer_preset_smile, curveSmile),
            MorePreset("rock", R.string.equalizer_preset_rock, curveRock),
            MorePreset("low", R.string.equalizer_preset_low, curveLow),
            MorePreset("mid", R.string.equalizer_preset_mid, curveMid),
            MorePreset("high", R.string.equalizer_preset_high, curveHigh),
        )
    }

    /** Set while the switch is changed in code, so its listener ignores the change. */
    var suppressCheck = false
    var minLevel: Short = -1500
    var maxLevel: Short = 1500

    /** The custom-preset picker while it is open, and its list. */
    var stateHolder: AppDialog? = null
    var listener: PresetAdapter? = null

    private var root: ViewGroup? = null
    private var toggle: SwitchCompat? = null
    private var presetLabel: TextView? = null
    private var bassKnob: SeekBar? = null
    private val bandSliders = ArrayList<SeekBar>(BANDS)
    private val presetButtons = ArrayList<Pair<String, Button>>()

    private fun prefs() = activity.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /** Builds the page into [view] (its eq_content container when it has one). */
    fun bind(view: View) {
        val container = (view.findViewById<View>(R.id.eq_content) ?: view) as ViewGroup
        container.removeAllViews()
        bandSliders.clear()
        presetButtons.clear()
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root = column

        val switch = SwitchCompat(activity).apply {
            id = R.id.equalizer_switch
            setText(R.string.equalizer_title)
        }
        switch.setOnCheckedChangeListener(CheckedChangeListener(this, 0, switch))
        toggle = switch
        column.addView(switch)

        presetLabel = TextView(activity).also { column.addView(it) }

        val presetRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        for ((index, preset) in morePresets.withIndex()) {
            val button = Button(activity).apply { setText(preset.titleRes) }
            // The row buttons are ResetAction kinds 0-2 and 4-6, in the order of morePresets.
            val kind = if (index < 3) index else index + 1
            button.setOnClickListener { runGated(true) { ResetAction(this, kind).invoke(); saveRowPreset(preset.key) } }
            presetButtons += preset.key to button
            presetRow.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        column.addView(presetRow)
        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(Button(activity).apply {
            setText(R.string.equalizer_preset_flat)
            setOnClickListener { ResetAction(this@EqualizerPanel, 3).invoke(); applyEqFromEngine() }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        actions.addView(Button(activity).apply {
            setText(R.string.equalizer_preset_more)
            setOnClickListener(MenuClickListener(this@EqualizerPanel, 1))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        column.addView(actions)

        column.addView(TextView(activity).apply { setText(R.string.equalizer_bass) })
        bassKnob = SeekBar(activity).apply {
            max = 1000
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) EqualizerEngine.setBassStrength(activity, progress)
                }
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = updatePresetLabel()
            })
        }
        column.addView(bassKnob)

        for (band in 0 until BANDS) {
            val slider = SeekBar(activity)
            slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = Unit
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = onBandMoved()
            })
            bandSliders += slider
            column.addView(slider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)).apply { gravity = Gravity.CENTER_VERTICAL })
        }
        container.addView(column)
        applyEqFromEngine()
    }

    /** Changes the switch without its listener acting on it. */
    fun setSwitchChecked(toggle: SwitchCompat, checked: Boolean) {
        suppressCheck = true
        toggle.isChecked = checked
        suppressCheck = false
    }

    /** Re-reads everything the engine holds. */
    fun applyEqFromEngine() {
        val range = EqualizerEngine.getBandLevelRange()
        minLevel = range.first
        maxLevel = range.second
        toggle?.let { setSwitchChecked(it, EqualizerEngine.isEnabled(activity)) }
        refreshBands()
        refreshKnob()
        updatePresetButtons()
        updatePresetLabel()
    }

    fun refreshBands() {
        val span = maxLevel - minLevel
        for ((band, slider) in bandSliders.withIndex()) {
            slider.max = span
            slider.progress = EqualizerEngine.getBandLevel(activity, band) - minLevel
        }
    }

    fun refreshKnob() {
        bassKnob?.progress = EqualizerEngine.getBassStrength(activity)
    }

    /** Marks the row preset in use. */
    fun updatePresetButtons() {
        val active = EqualizerEngine.getRowPresetKey(activity)
        for ((key, button) in presetButtons) button.isSelected = key == active
    }

    fun updatePresetLabel() {
        val label = presetLabel ?: return
        val custom = ResetAction(this, 7).invoke() as String?
        val row = EqualizerEngine.getRowPresetKey(activity)?.let { key -> morePresets.firstOrNull { it.key == key } }
        val name = custom ?: row?.let { activity.getString(it.titleRes) } ?: activity.getString(R.string.equalizer_preset_manual)
        label.text = activity.getString(R.string.equalizer_preset_current, name)
    }

    /** Stores the row preset in use; null clears it. */
    fun saveRowPreset(key: String?) {
        val editor = prefs().edit()
        if (key == null) editor.remove("row_preset_key") else editor.putString("row_preset_key", key)
        editor.apply()
    }

    /**
     * Runs [action] only for an unlocked app (otherwise the licence prompt runs it once unlocked);
     * with [afterSuppress] the page is re-read from the engine afterwards.
     */
    fun runGated(afterSuppress: Boolean, action: () -> Any?) {
        LicenseManager.runWithLicenseCheck(activity) {
            action()
            if (afterSuppress) applyEqFromEngine()
        }
    }

    /** Picks one of the engine's sound styles (2-4). */
    fun onPresetClicked(style: Int) {
        runGated(true) { EqualizerEngine.setSoundStyle(activity, style) }
    }

    /** A moved band slider turns the curve into a manual one. */
    private fun onBandMoved() {
        runGated(true) {
            // saveUserLevels takes tenths of a dB; the sliders hold millibels.
            val levels = IntArray(BANDS) { band -> (bandSliders[band].progress + minLevel) / 10 }
            EqualizerEngine.saveUserLevels(activity, levels)
            if (!EqualizerEngine.isEnabled(activity) && !EqualizerEngine.setEnabled(activity, true)) {
                ToastHelper.show(activity, EqualizerEngine.lastError ?: activity.getString(R.string.equalizer_unknown_error), true)
            }
        }
    }
}

/** Applies a listed preset; [keepBass] keeps the current bass boost, which a curve otherwise resets. */
fun applyPreset(context: Context, levels: IntArray, key: String, source: Int, keepBass: Boolean) {
    val bass = EqualizerEngine.getBassStrength(context)
    EqualizerEngine.saveUserLevels(context, levels)
    context.applicationContext.getSharedPreferences("equalizer_trial", Context.MODE_PRIVATE).edit()
        .putString("row_preset_key", key).apply()
    if (keepBass) EqualizerEngine.setBassStrength(context, bass)
    if (!EqualizerEngine.isEnabled(context)) EqualizerEngine.setEnabled(context, true)
}

/** Saves the current curve and bass boost as the custom preset [name]; false when the name is refused. */
fun saveCustomPreset(context: Context, name: String): Boolean {
    val trimmed = name.trim()
    val problem = EqualizerEngine.validatePresetName(context, trimmed)
    if (problem != null) {
        ToastHelper.showResource(context, false, problem)
        return false
    }
    val names = EqualizerEngine.getCustomPresetNames(context).toMutableList()
    if (trimmed !in names) names += trimmed
    val bands = IntArray(31) { EqualizerEngine.getBandLevel(context, it).toInt() }
    context.applicationContext.getSharedPreferences("equalizer_trial", Context.MODE_PRIVATE).edit()
        .putString("custom_preset_names", names.joinToString("\u001f"))
        .putString("custom_bands_$trimmed", bands.joinToString(","))
        .putInt("custom_bass_$trimmed", EqualizerEngine.getBassStrength(context))
        .putString("active_custom", trimmed)
        .remove("row_preset_key")
        .apply()
    return true
}
