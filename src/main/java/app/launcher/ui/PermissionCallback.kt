package app.launcher.ui

import android.view.View
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R

/**
 * Steps of the settings hub that wait on something. Kind 9 runs once the custom nav bar is
 * allowed: its switch is turned on again (without re-running its listener) and the bar takes its
 * style. Kind 10 runs once the sound-broadcast section is loaded and fills it with the gear-voice
 * page.
 */
class PermissionCallback private constructor(
    val owner: DeskPanelController,
    val root: View,
    val kind: Int,
    @Suppress("UNUSED_PARAMETER") marker: Unit,
) : () -> Any? {

    constructor(owner: DeskPanelController, root: View, kind: Int) : this(owner, root, kind, Unit)

    constructor(root: View, owner: DeskPanelController, kind: Int) : this(owner, root, kind, Unit)

    override fun invoke(): Any? {
        when (kind) {
            9 -> {
                owner.clickable = true
                owner.findSwitchOrDefault(root, R.id.settingNavBar).isChecked = true
                owner.clickable = false
                owner.setNavBarLightStyle(root, true)
            }
            else -> {
                root.findViewById<TextView>(R.id.settings_fullscreen_info)?.visibility = View.GONE
                owner.getGearVoiceUi().bindPage(root)
            }
        }
        return Unit
    }
}
