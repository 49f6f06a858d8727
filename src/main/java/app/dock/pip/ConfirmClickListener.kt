/*
 * Handles a dialog confirm button for six actions selected by kind, with owner, payload and extra
 * cast differently in each branch. Depending on kind, it saves an equalizer preset, switches a
 * steering wheel panel option on, or stores pinned items and reloads launcher prefs. It can also
 * mark an action as taken and run a dismiss action. The last two kinds enable a builtin vehicle
 * rule or delete a rule, then reset the rule list filter.
 */
package app.dock.pip

import android.content.Context
import android.content.DialogInterface
import android.view.View
import app.boot.LauncherHelper
import app.boot.SystemNavAction
import app.launcher.ui.DialogHelper
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.PinnedItemRegistry
import app.launcher.ui.ToastHelper
import app.steeringwheel.SwcControl
import app.update.DismissListener
import app.solvivia.BuiltinKind
import app.solvivia.BuiltinRules
import app.solvivia.SeatLevels
import app.solvivia.VehicleActionDialog
import app.solvivia.SolviViaEngine
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import app.savedstate.HostActivity
import kotlin.jvm.internal.Ref
import androidx.appcompat.widget.SwitchCompat

class ConfirmClickListener(val owner: Any?, val payload: Any?, val extra: Any?, val kind: Int) : DialogInterface.OnClickListener {
    /**
     * The secondary constructor fills kind 3, storing the flag as owner, the activity as payload
     * and the optional action as extra.
     */
    constructor(actionTaken: Ref.BooleanRef, onAction: DismissListener?, activity: HostActivity) : this(actionTaken, activity, onAction, 3)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val panel = owner as EqualizerPanel
                val name = payload as String
                val cb = extra as () -> Unit
                // The callback runs only when saving the preset returns true.
                panel.runGated(true) {
                    if (saveCustomPreset(panel.activity, name)) cb()
                }
            }
            1 -> {
                val panel = owner as HubSettingsPanel
                val toggle = payload as SwitchCompat
                val tvCount = extra as View
                SwcControl.setVoiceLongAcPanel(panel.activity, true)
                // The setting is stored first. ignoreAdbModeSwitch is held while the switch is
                // forced on so its listener does not react, and the toast warns only when ADB is
                // not authorized.
                panel.ignoreAdbModeSwitch = true
                toggle.isChecked = true
                panel.ignoreAdbModeSwitch = false
                panel.refreshCountLabel(tvCount)
                if (!SystemNavAction.isAdbAuthorized(panel.activity)) {
                    ToastHelper.showResource(panel.activity, true, R.string.launcher_adb_mode_switch_toast)
                }
            }
            2 -> {
                val ctx = owner as Context
                val overlay = payload as View
                val refresh = extra as () -> Unit
                val prefs = ctx.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                val ed = prefs.edit()
                // Each pinned item's enabled flag is written to launcher_prefs under that item's
                // own key.
                PinnedItemRegistry.items.forEach { ed.putBoolean(it.key, it.enabled) }
                ed.apply()
                // Only a live, not finishing activity is notified
                val ref = LauncherHelper.activityRef
                var host: MainActivity? = null
                if (ref != null) {
                    val candidate = ref.get() as MainActivity?
                    if (candidate != null && !candidate.isFinishing && !candidate.isDestroyed) {
                        host = candidate
                    }
                }
                host?.reloadLauncherPrefs()
                DialogHelper.refreshPanel(overlay, ctx, refresh)
                refresh()
            }
            3 -> {
                val b = owner as Ref.BooleanRef
                val host = payload as HostActivity
                // The flag is set before the action, so it is already true when the action runs.
                b.element = true
                // Without a given action the default one runs
                ((extra as (() -> Any?)?) ?: DismissListener(host, 1)).invoke()
            }
            4 -> {
                val d = owner as VehicleActionDialog
                val kind = payload as BuiltinKind
                val list = extra as View
                BuiltinRules.setEnabled(d.activity, kind)
                d.resetFilter(list)
            }
            else -> {
                val d = owner as VehicleActionDialog
                val id = payload as String
                val list = extra as View
                // The rule is cleared from the engine and from storage, and the remaining rules
                // are reapplied before the list is redrawn.
                SolviViaEngine.forgetRule(id)
                SeatLevels.deleteRule(d.activity, id)
                BuiltinRules.applyRules(d.activity)
                d.resetFilter(list)
            }
        }
    }
}
