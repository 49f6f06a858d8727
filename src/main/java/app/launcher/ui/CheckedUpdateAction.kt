/*
 * Acts as a no-argument callback that turns the given switch on while the owner's
 * autoBrightnessEnabled flag is held true, then clears the flag and asks the owner to request
 * audio recording.
 */
package app.launcher.ui

import android.view.View
import app.widget.ToggleSwitch

class CheckedUpdateAction(
    private val owner: DeskPanelController,
    private val checkBox: ToggleSwitch,
    view: View?,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // The flag is raised only around setChecked and is lowered again before the audio
                // request.
                owner.autoBrightnessEnabled = true
                checkBox.setChecked(true)
                owner.autoBrightnessEnabled = false
                owner.requestRecordAudio()
            }
            else -> {
                owner.autoBrightnessEnabled = true
                checkBox.setChecked(true)
                owner.autoBrightnessEnabled = false
                owner.requestRecordAudio()
            }
        }
    }
}
