package app.cynetor

import android.view.View
import android.widget.TextView
import app.launcher.task.CustomSounds
import app.launcher.task.CyneTorSound as SoundPreview
import com.fenvevia.qiangu.launcher.R

/**
 * Door-warning page buttons. [kind] picks the button: 0 back one page, 1 reset the slot's custom
 * sound, 2 preview the built-in sound, 3 shorten and 4 lengthen the still-sound interval.
 */
class CyneTorClickListener(
    val owner: CyneTorPanel,
    val root: View,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> when (owner.screen) {
                CyneTorScreen.FILES -> owner.showEvents(root, owner.door)
                else -> owner.showMain(root)
            }
            1 -> {
                val slot = owner.currentFile ?: return
                CustomSounds.clearCustomSound(owner.host, slot)
                owner.showFiles(root, owner.door, owner.state)
                owner.onUpdate.invoke(root)
            }
            2 -> SoundPreview.startPreview(owner.host) {
                root.findViewById<TextView>(R.id.cyneTorPreview)?.setText(
                    if (SoundPreview.currentPath == "door_builtin") R.string.settings_door_warn_builtin_active else R.string.settings_door_warn_import
                )
            }
            else -> {
                // The interval buttons only act while both sound switches are on.
                if (!owner.isReady()) return
                val step = if (kind == 3) -1 else 1
                DoorWarningController.setSoundIntervalSec(owner.host, DoorWarningController.getSoundIntervalSec(owner.host) + step)
                owner.updateHeader(root)
            }
        }
    }
}
