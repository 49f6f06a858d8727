/*
 * Applies an equalizer curve chosen by kind, or reads the active custom preset name. Kinds 0 to 2
 * and 4 to 6 save a fixed EqualizerPanel curve, and kind 3 resets all stored levels; these return
 * Unit. Other kinds return the active name or null.
 */
package app.dock.pip

class ResetAction(val owner: EqualizerPanel, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> EqualizerEngine.saveUserLevels(owner.activity, EqualizerPanel.curveVocal)
            1 -> EqualizerEngine.saveUserLevels(owner.activity, EqualizerPanel.curveSmile)
            2 -> EqualizerEngine.saveUserLevels(owner.activity, EqualizerPanel.curveRock)
            3 -> {
                val ctx = owner.activity
                val ed = ctx.applicationContext.getSharedPreferences("equalizer_trial", 0).edit()
                // Band keys 0 through 30, sound style and bass are zeroed, and the active custom
                // and row preset keys are dropped. The levels are then reapplied from storage.
                for (i in 0 until 31) ed.putInt("band_$i", 0)
                ed.putInt("sound_style", 0).putInt("bass_strength", 0).remove("active_custom").remove("row_preset_key").apply()
                EqualizerEngine.applyLevels(ctx)
            }
            4 -> EqualizerEngine.saveUserLevels(owner.activity, EqualizerPanel.curveLow)
            5 -> EqualizerEngine.saveUserLevels(owner.activity, EqualizerPanel.curveMid)
            6 -> EqualizerEngine.saveUserLevels(owner.activity, EqualizerPanel.curveHigh)
            else -> {
                val ctx = owner.activity
                val active = ctx.applicationContext.getSharedPreferences("equalizer_trial", 0).getString("active_custom", null)
                // A blank stored name counts as none.
                return if (active != null && !active.isBlank()) active else null
            }
        }
        return Unit
    }
}
