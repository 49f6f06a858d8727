/*
 * Dispatches a click to one of several unrelated actions, chosen by the integer kind, and reads
 * its three untyped constructor arguments as whatever types that branch expects. Each branch casts
 * primary, tertiary and secondary itself, so a listener built with a kind that does not match its
 * arguments fails with a ClassCastException only when it is clicked. The two secondary
 * constructors fix the argument order and kind for the equalizer and toggle-button cases. Several
 * branches write to the "launcher_prefs" shared preferences. The seat branches update local state
 * before an asynchronous write whose callback receives both the old and the new level.
 */
package app.launcher.task

import app.apps.DisclaimerCallback
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import app.localmusic.FileRow
import app.launcher.ui.AppListAdapter2
import app.launcher.ui.AlertLevel
import app.launcher.ui.FavoritesList
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.PromptDialogUtil
import app.launcher.ui.ReadyToastHelper
import app.launcher.ui.SeatHeatController
import app.launcher.ui.SeatHeatItem
import app.launcher.ui.SeatToggleCallback
import app.launcher.ui.SeatVentPanel
import app.launcher.ui.SettingsPanelAction
import app.launcher.ui.TileRefs
import app.launcher.ui.ToastHelper
import app.velnovik.NavBarSpectrumPrefs
import app.velnovik.NavBarSpectrumStyle
import app.boot.LanguageManager
import app.callback.ValueProvider
import app.cynetor.DoorMotion
import app.cynetor.DoorPosition
import app.cynetor.CyneTorPanel
import app.dock.pip.ConfirmClickListener
import app.dock.pip.EqualizerPanel
import app.dock.pip.SettingsCallback
import app.fileimport.FileListAdapter
import app.savedstate.AlertDialogHost
import app.savedstate.HostActivity
import app.launcher.ui.AlertDialogController
import app.solvivia.ActionDraft
import app.solvivia.ActionItem
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.gearvoice.GearVoiceSettingsUi
import com.fenvevia.qiangu.launcher.setting.SeatHeatRepository
import com.fenvevia.qiangu.launcher.setting.SeatHeatValues
import com.fenvevia.qiangu.launcher.setting.SeatVentRepository
import com.fenvevia.qiangu.launcher.setting.SeatVentValues
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Click listener shared by several screens; [kind] selects what a click does.
 */
class ActionClickListener(
    val primary: Any?,
    val tertiary: Any?,
    val secondary: Any?,
    val kind: Int
) : View.OnClickListener {

    /**
     * Builds a kind 4 listener, storing the key as tertiary and the value provider as secondary to
     * match the casts in that branch.
     */
    constructor(panel: EqualizerPanel, apply: ValueProvider, key: String) : this(panel, key, apply, 4)

    /**
     * Builds a kind 12 listener with the flag as primary, the button as tertiary and the callback
     * as secondary.
     */
    constructor(onToggle: ValueProvider, on: Ref.BooleanRef, button: ImageButton) : this(on, button, onToggle, 12)

    /**
     * Only the branch for kind runs, and any kind outside 0 to 13 falls into the final else
     * branch.
     */
    override fun onClick(view: View) {
        when (kind) {
            // Plays the given file through the activity and passes a lambda that calls the
            // secondary provider.
            0 -> CyneTorSound.playFile(primary as MainActivity, tertiary as File) { (secondary as ValueProvider)() }
            1 -> {
                val tertiary = tertiary as AlertDialogController
                val secondary = secondary as AlertDialogHost
                // A disabled button makes the click do nothing, so the disclaimer can be accepted
                // only once the button is enabled.
                if ((primary as Button).isEnabled) {
                    tertiary.accept()
                    // Records acceptance in the language manager's preferences before the dialog
                    // is torn down.
                    LanguageManager.getPrefs(tertiary.context as MainActivity).edit().putBoolean("disclaimer_accepted", true).apply()
                    // The callback is read first, then the field and the dialog reference are
                    // cleared, and it is invoked only after the host is dismissed. A repeated
                    // click reaching this path finds a null callback and invokes nothing.
                    val callback = tertiary.disclaimerCallback as DisclaimerCallback?
                    tertiary.disclaimerCallback = null
                    tertiary.dialog = null
                    secondary.dismiss()
                    callback?.invoke()
                }
            }
            // Shows files for the panel's own current door, combined with the motion passed in.
            2 -> (primary as CyneTorPanel).showFiles(tertiary as View, (primary as CyneTorPanel).door, secondary as DoorMotion)
            3 -> (primary as CyneTorPanel).showEvents(tertiary as View, secondary as DoorPosition)
            4 -> {
                val tertiary = tertiary as String
                (primary as EqualizerPanel).runGated(true, SettingsCallback(primary as EqualizerPanel, (secondary as ValueProvider), tertiary))
            }
            5 ->
                (primary as FileListAdapter).host.invoke(tertiary as File, (secondary as FileRow).path)
            6 -> {
                // Here secondary holds the activity class name and tertiary the package name.
                val secondary = secondary as String
                val packageName = tertiary as String
                val component = ComponentName(packageName, secondary)
                val context = (primary as AppListAdapter2).uiContext
                val flattened = component.flattenToString()
                // Move the launched component to the front of the recent list, keeping at most 8
                if (!flattened.isBlank()) {
                    val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    // The set is seeded with the launched component so that it comes first, and
                    // insertion order keeps the rest in their stored order. For example, stored
                    // "a|b|c" and launching b gives "b|a|c".
                    val recent = LinkedHashSet<String>()
                    recent.add(flattened)
                    val stored = prefs.getString("app_list_recent_components", null) ?: ""
                    // A missing or blank value yields an empty list, and empty pieces left by
                    // stray separators are dropped after trimming.
                    val previous: List<String> = if (stored.isBlank()) {
                        emptyList()
                    } else {
                        stored.split("|").map { it.trim() }.filter { it.isNotEmpty() }
                    }
                    for (entry in previous) {
                        if (entry != flattened) {
                            recent.add(entry)
                        }
                    }
                    // Entries past the eighth are discarded on every save.
                    prefs.edit().putString("app_list_recent_components", recent.take(8).joinToString("|")).apply()
                }
                // The list is refreshed before the launch is attempted, so the recent order
                // updates even if the launch fails.
                primary.listHost.refresh()
                val launchResult = runCatching {
                    val intent = Intent("android.intent.action.MAIN")
                    intent.addCategory("android.intent.category.LAUNCHER")
                    intent.component = ComponentName(packageName, secondary)
                    // Android requires NEW_TASK when an activity is started from a context that is
                    // not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                // Any exception thrown while starting, such as no matching activity, is caught and
                // reported with a short resource toast instead of crashing.
                if (launchResult.isFailure) {
                    ToastHelper.showResource(context, false, 2131820578)
                }
            }
            7 -> {
                val primary = primary as SeatHeatController
                val tertiary = tertiary as SeatHeatItem
                val secondary = secondary as View
                val side = tertiary.side
                // A side with no recorded enabled state is treated as disabled.
                val enabledFlag = primary.enabledStates[side] ?: false
                if (!enabledFlag) return
                val context = primary.activity
                if (!ReadyToastHelper.checkVehicleReady(context)) return
                // Returns silently when no slot matches the side or no current level is known.
                val slot = primary.getSeatSlots().firstOrNull { seat -> seat.side == side } ?: return
                val currentLevel = primary.currentLevels[side] ?: return
                val nextLevel = SeatHeatValues.nextLevel(currentLevel)
                // The new level is stored and shown, and the slot disabled, before the repository
                // write completes. The callback gets both the new and the previous level, plus 0
                // here versus 1 in the vent branch.
                primary.currentLevels[side] = nextLevel
                primary.setSlotEnabled(slot, false)
                primary.refreshSlotView(slot, nextLevel)
                SeatHeatRepository.setLevelAsync(context.applicationContext, side, nextLevel,
                    SeatToggleCallback(primary, secondary, slot, side, nextLevel, currentLevel, 0))
            }
            8 -> {
                val secondary = secondary as View
                val primary = primary as SeatVentPanel
                val tertiary = tertiary as TileRefs
                val side = tertiary.side
                val enabledFlag = primary.enabledStates[side] ?: false
                if (!enabledFlag) return
                val context = primary.activity
                if (!ReadyToastHelper.checkVehicleReady(context)) return
                val slot = primary.getSeatSlots().firstOrNull { seat -> seat.side == side } ?: return
                val currentLevel = primary.currentLevels[side] ?: return
                // Follows the same sequence as the heat branch, using the vent values and
                // repository.
                val nextLevel = SeatVentValues.nextLevel(currentLevel)
                primary.currentLevels[side] = nextLevel
                primary.setSlotEnabled(slot, false)
                primary.refreshSlotView(slot, nextLevel)
                SeatVentRepository.setLevelAsync(context.applicationContext, side, nextLevel,
                    SeatToggleCallback(primary, secondary, slot, side, nextLevel, currentLevel, 1))
            }
            9 -> {
                val tertiary = tertiary as NavBarSpectrumStyle
                val primary = primary as HubSettingsPanel
                // Only a changed style is written and triggers a nav bar update request, while the
                // tab states are refreshed on every click.
                if (NavBarSpectrumPrefs.getSpectrumStyle(primary.activity) != tertiary) {
                    primary.activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putInt("nav_bar_spectrum_style", tertiary.value).apply()
                    LauncherNavBarAccessibilityService.requestNavUpdate()
                }
                primary.updateTabStates((secondary as View))
            }
            10 -> {
                val primary = primary as Context
                val secondary = secondary as ValueProvider
                val tertiary = tertiary as View
                var host: HostActivity? = null

                // Walks the context and its base contexts until one is a HostActivity. The
                // sequence ends at a context that is not a ContextWrapper, and if no host is found
                // no dialog is shown.
                generateSequence(primary) { context -> (context as? ContextWrapper)?.baseContext }
                    .filterIsInstance(HostActivity::class.java)
                    .firstOrNull()
                    ?.let { activity -> host = activity }
                host?.let { activity ->
                    val title = primary.getString(2131822285)
                    // The confirm button carries the original context, view and action into a kind
                    // 2 ConfirmClickListener.
                    PromptDialogUtil.show(activity = activity, title = title, subTitle = primary.getString(2131822284), level = AlertLevel.WARNING, confirmText = primary.getString(2131821581), onConfirm = ConfirmClickListener(primary, tertiary, secondary as SettingsPanelAction, 2),
                        cancelText = primary.getString(2131820827))
                }
            }
            11 -> {
                val tertiary = tertiary as String
                val secondary = secondary as Context
                val primary = primary as FavoritesList
                // Adding an entry that is already present does nothing and shows no message.
                if (!primary.entries.contains(tertiary)) {
                    val max = primary.maxSize()
                    // At or over capacity, the toast shows the maximum and nothing is added.
                    // Otherwise the entry is appended, saved and the list refreshed.
                    if (primary.entries.size >= max) {
                        ToastHelper.showText(secondary, secondary.getString(2131822528, max), false)
                    } else {
                        primary.entries.add(tertiary)
                        primary.save()
                        primary.refresh()
                    }
                }
            }
            12 -> {
                val secondary = secondary as ValueProvider
                val primary = primary as Ref.BooleanRef
                // The callback runs before the flag flips, and the icon is then chosen from two
                // drawables by the new flag value.
                secondary.invoke()
                primary.element = !primary.element
                (tertiary as ImageButton).setImageResource(if (primary.element) 2131231101 else 2131231100)
            }
            13 ->
                GearVoiceSettingsUi.handleFilesClick((primary as GearVoiceSettingsUi), (tertiary as View), (secondary as GearState), view)
            else -> {
                val secondary = secondary as ValueProvider
                (primary as ActionDraft).items.remove((tertiary as ActionItem))
                secondary.invoke()
            }
        }
    }
}
