package app.dock.pip

import app.callback.ValueProvider

/** Runs a gated equalizer change, then records [key] as the row preset it applied. */
class SettingsCallback(
    private val panel: EqualizerPanel,
    private val apply: ValueProvider,
    private val key: String,
) : () -> Any? {
    override fun invoke(): Any? {
        val result = apply()
        panel.saveRowPreset(key)
        return result
    }
}
