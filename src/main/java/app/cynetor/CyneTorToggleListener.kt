/*
 * Each branch stores one main-page switch in the private launcher_prefs file and then refreshes
 * whatever depends on it. A branch returns at once while the owner's matching syncing flag is set,
 * because the panel sets that flag while it writes isChecked itself, and that write must not be
 * stored again. The preference is written with an asynchronous apply, and only then are the
 * warning state, the panel rows and the owner's update callback refreshed.
 */
package app.cynetor

import android.content.Context
import android.view.View
import android.widget.CompoundButton

/**
 * Main-page switch listener. [kind] picks the switch: 0 trunk warning, 1 door warning,
 * 2 warning sound, anything else the still-door sound.
 */
class CyneTorToggleListener(
    val kind: Int,
    val owner: CyneTorPanel,
    val root: View
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, on: Boolean) {
        when (kind) {
            0 -> {
                if (owner.syncingTrunkWarn) return
                val context = owner.host
                context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean("door_open_warn_trunk_enabled", on).apply()
                DoorWarningController.updateWarningState(context)
                // The trunk row's description reads the trunk preference, so the door rows are
                // rebuilt here.
                owner.updateDoorRows(root)
                owner.onUpdate.invoke(root)
            }
            1 -> {
                if (owner.syncingCyneTor) return
                val context = owner.host
                context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean("door_open_warn_enabled", on).apply()
                DoorWarningController.updateWarningState(context)
                owner.onUpdate.invoke(root)
            }
            2 -> {
                if (owner.syncingCyneTorSound) return
                val context = owner.host
                context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean("door_open_warn_sound_enabled", on).apply()
                // appContext is set before applySettings, because the repeating still-sound task
                // returns early while it is null.
                CyneTorSound.appContext = context.applicationContext
                CyneTorSound.applySettings(context)
                if (!on) {
                    CyneTorSound.stopAll(); CyneTorSound.abandonFocus()
                } else if (CyneTorSound.anyOpen()) {
                    if (DoorWarningController.isStillSoundEnabled(context)) {
                        val d = CyneTorSound.firstOpenDoor() ?: CyneTorSound.lastPosition
                        CyneTorSound.playAt(d, DoorMotion.STILL)
                    }
                }
                DoorWarningController.updateWarningState(context)
                // The still-sound switch is enabled and the interval controls are undimmed only
                // while this switch is on, so they are resynced.
                owner.updateSoundSwitch(root)
                owner.onUpdate.invoke(root)
            }
            else -> {
                if (owner.syncingStillSound) return
                val context = owner.host
                context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean("door_open_warn_still_sound_enabled", on).apply()
                CyneTorSound.appContext = context.applicationContext
                CyneTorSound.applySettings(context)
                if (!on) {
                    // Unlike the sound-switch branch, this one also cancels the pending repeat and
                    // leaves updateWarningState uncalled.
                    CyneTorSound.cancelPending(); CyneTorSound.stopAll(); CyneTorSound.abandonFocus()
                } else if (CyneTorSound.anyOpen()) {
                    if (DoorWarningController.isSoundWarningEnabled(context)) {
                        val d = CyneTorSound.firstOpenDoor() ?: CyneTorSound.lastPosition
                        CyneTorSound.playAt(d, DoorMotion.STILL)
                    }
                }
                owner.updateSoundSwitch(root)
                owner.onUpdate.invoke(root)
            }
        }
    }
}
