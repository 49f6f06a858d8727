/*
 * Holds a navigation panel's state and fills its views. It builds a DockCardController from the
 * host activity, the given providers and a fixed set of view ids, plus a mode 0 LauncherAction
 * that re-reads the current view from v and calls updateHint. showMain sets the main target, binds
 * buttons, sets card texts and syncs the click-sound toggle. reset cancels the controller and
 * returns to the collapsed main state.
 */
package app.launcher.control

import android.view.View
import android.widget.TextView
import app.launcher.task.CustomSounds
import app.launcher.task.DockCardController
import app.launcher.task.GearState
import app.launcher.task.PanelViewIds
import app.launcher.ui.AdbStateListener
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.SettingsLambda
import app.widget.ToggleSwitch
import com.fenvevia.qiangu.launcher.MainActivity

class NavPanel(
    host: MainActivity,
    wallpaper: () -> Any?,
    v: SettingsLambda,
    s: AdbStateListener,
    b: SettingsLambda
) {

    val host: MainActivity = host
    val callback: () -> Any? = b
    val controller: DockCardController = DockCardController(
        host, { wallpaper() as DynamicWallpaperController }, { v() as View? },
        PanelVisibilityFunction, { s(it) },
        PanelViewIds(2131297232, 2131297788, 2131296396, 2131296397, 2131296394, 2131297789, 2131296395, 2131296984),
        LauncherAction(v, 0, this)
    )
    var state: NavTarget = NavTarget.MAIN
    var expanded: Boolean = false
    /**
     * True only during showMain's programmatic toggle update, so a change made then can be told
     * apart from a user change.
     */
    var updatingToggle: Boolean = false

    fun reset() {
        controller.cancel()
        expanded = false
        state = NavTarget.MAIN
    }

    fun showMain(view: View) {
        state = NavTarget.MAIN
        controller.bindButtons(view)

        val menuContainer = view.findViewById<View>(2131297233)
        if (menuContainer != null) {
            menuContainer.visibility = View.VISIBLE
        }

        val mainCard = view.findViewById<View>(2131296613)
        if (mainCard != null) {
            mainCard.findViewById<TextView>(2131298018)?.setText(2131821551)
            mainCard.findViewById<TextView>(2131298017)?.setText(2131821549)
        }

        // The toggle is searched inside the same main card, so it is synced only when that card
        // exists.
        val toggle = view.findViewById<View>(2131296613)
            ?.findViewById<ToggleSwitch>(2131297512)
        if (toggle != null) {
            // Suppresses the toggle listener while the state is restored
            updatingToggle = true
            toggle.isChecked = ClickSoundPlayer.isEnabled(host)
            updatingToggle = false
        }

        updateHint(view)

        val title = view.findViewById<TextView>(2131297953)
        if (title != null) title.setText(2131821551)
    }

    fun updateHint(view: View) {
        // With no hint card the texts are left unchanged; otherwise the subtitle shows the current
        // description of the custom click sound.
        val card = view.findViewById<View>(2131297595) ?: return
        card.findViewById<TextView>(2131298018)?.setText(2131821548)
        card.findViewById<TextView>(2131298017)?.setText(
            CustomSounds.describeCustomSound(host, GearState.CLICK)
        )
    }
}
