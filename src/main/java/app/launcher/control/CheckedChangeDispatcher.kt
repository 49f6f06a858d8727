package app.launcher.control

import android.content.Context
import android.widget.CompoundButton

/** onCheckedChanged; kind selects the implementation. */
class CheckedChangeDispatcher(
    val kind: Int,
    val owner: Any?
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Changes made while the panel is binding are not saved or acted on.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> { val m1 = owner as NavPanel
                if (!m1.updatingToggle) {
                    val c = m1.host
                    // The setting is saved before the sound is loaded or stopped.
                    c.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean("click_sound_enabled", isChecked).apply()
                    android.util.Log.i("ClickSound", "enabled=" + isChecked)
                    val app = c.applicationContext
                    if (isChecked) ClickSoundPlayer.loadSound(app)
                    else { ClickSoundPlayer.loading = false; ClickSoundPlayer.loadCount++ }
                    m1.callback()
                }
            }
            // Any other kind was Chip's own listener forwarding (library internals), which the
            // project never constructs.
            else -> Unit
        }
    }
}
