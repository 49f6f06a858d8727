/*
 * Bundles unrelated launcher callbacks into one Function1: the integer picks a branch, and extra
 * and owner are cast to whatever that branch needs. Branches update a nav hint, load a file into a
 * panel, filter nav apps, request permissions, finish a settings restore, start picture-in-picture
 * in a slot, map an action group to selected indexes, or save a picked nav app. A field of the
 * wrong type only fails, with a ClassCastException, when invoke runs.
 */
package app.launcher.control

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.View
import app.boot.AppSettings
import app.boot.PermissionFlags
import app.launcher.task.GearState
import app.launcher.ui.MainActivityRunnable
import app.launcher.ui.NavApp
import app.launcher.ui.HomeCompanyNavigator
import app.launcher.ui.NavApps
import app.launcher.ui.SettingsController
import app.launcher.ui.SettingsEntry
import app.launcher.ui.ToastHelper
import app.log.Logger
import app.pip.DockVisibility
import app.pip.MotionInjector
import app.pip.NavBarController
import app.pip.Slot
import app.cynetor.CyneTorPanel
import app.settings.SettingsLauncher
import app.solvivia.ActionGroup
import app.solvivia.VehicleActionDialog
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.NavAppPickerActivity
import java.io.File
import kotlin.jvm.internal.Lambda

// Shared one-argument callback; [mode] selects what it does with [extra] and [owner].
class LauncherAction(
    val extra: Any?,
    val mode: Int,
    val owner: Any?
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * Builds the mode 4 restore-completion callback, with onDone as extra and the controller as
     * owner.
     */
    constructor(controller: SettingsController, onDone: (() -> Any?)?) : this(onDone, 4, controller)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> {
                p1 as GearState
                // extra is a provider called on each invoke for the current view; the GearState
                // argument is only type-checked, and a null view skips the update.
                val view = (extra as () -> Any?).invoke() as View?
                if (view != null) {
                    (owner as NavPanel).updateHint(view)
                }
                return Unit
            }
            1 -> {
                val file = p1 as File
                (extra as CyneTorPanel).loadFile(owner as View, file)
                return Unit
            }
            2 -> {
                val candidate = p1 as NavApp
                val current = (extra as NavApp).id
                // The current app is always accepted by id match, even when NavApps would report
                // it unavailable.
                return candidate.id == current || NavApps.isAvailable(owner as Context, candidate)
            }
            3 -> {
                val toRequest = p1 as List<String>
                val requestToken = extra as Int?
                if (requestToken != null && requestToken != (owner as SettingsController).permissionRequestToken) {
                    return Unit
                }
                val controller = owner as SettingsController
                if (controller.isAttached() && toRequest.isNotEmpty()) {
                    PermissionFlags.requesting = true
                    controller.permissionRequester.request(toRequest.toTypedArray())
                }
                return Unit
            }
            4 -> {
                val success = p1 as Boolean
                val controller = owner as SettingsController
                // The in-progress flag is cleared before any branch, so it resets on every
                // outcome, including a dead activity.
                controller.backupInProgress = false
                val activity = controller.activity
                val alive = activity.isAlive()
                val onDone = extra as (() -> Any?)?
                if (!alive) {
                    onDone?.invoke()
                } else if (!success) {
                    ToastHelper.show(activity, false, 2131821459)
                    onDone?.invoke()
                } else {
                    // Both flags are written with a synchronous commit; a false result does not
                    // change the outcome, and the success toast and reload still follow.
                    if (!AppSettings.prefs(activity).edit().putBoolean("settings_backup_offer_done", true)
                            .putBoolean("settings_restore_perm_reconcile", true).commit()) {
                        Logger
                    }
                    ToastHelper.show(activity, false, 2131821460)
                    controller.reloadAfterRestore()
                }
                return Unit
            }
            5 -> {
                val pkg = p1 as String
                val state = NavBarController.state
                val activity = extra as MainActivity
                val slot = owner as Slot
                val trimmed = pkg.trim()
                // A blank package skips the pip start, but the state is still refreshed below.
                if (trimmed.isNotEmpty()) {
                    for (surface in listOf(state.primaryPane, state.secondaryPane, state.tertiaryPane)) {
                        // Any other pane already showing this package is reset first, so one
                        // package never plays in two panes; the target slot's pane is excluded by
                        // identity.
                        if (surface != null && surface !== state.getPane(slot) && surface.isCurrentPackage(trimmed)) {
                            surface.reset()
                        }
                    }
                    MotionInjector.setSlotLink(activity, slot, trimmed)
                    state.getPane(slot)?.startPip(activity, trimmed)
                }
                NavBarController.state.refresh(activity)
                // After the left slot is set in dual mode, an empty right-slot link posts a kind 4
                // runnable to the nav handler.
                if (NavBarController.state.mode == DockVisibility.DUAL && slot == Slot.LEFT) {
                    val right = MotionInjector.slotLink(activity, Slot.RIGHT)
                    if (right.isNullOrBlank()) {
                        NavBarController.handler.post(MainActivityRunnable(activity, 4))
                    }
                }
                return Unit
            }
            // Kinds 6 and 7 are left out: nothing constructs them and Panels, l_2, ActionResolver and
            // ActionGroup.resolvedItems exist nowhere.
            8 -> {
                val index = (p1 as Number).toInt()
                // An out-of-range index gives null and so an empty set. For items [a, b, c] and
                // owner {c, a}, the result is {0, 2}.
                val group = (extra as List<*>).getOrNull(index) as ActionGroup?
                return group?.items
                    ?.mapIndexedNotNull { i, item -> if ((owner as Set<*>).contains(item)) i else null }
                    ?.toSet()
                    ?: emptySet<Int>()
            }
            else -> {
                val info = p1 as ResolveInfo
                val activityInfo = info.activityInfo
                (extra as HomeCompanyNavigator).saveNavApp(activityInfo)
                (owner as NavAppPickerActivity).onAppPicked()
                return Unit
            }
        }
    }
}
