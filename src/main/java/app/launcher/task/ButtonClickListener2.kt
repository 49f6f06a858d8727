/*
 * Handles clicks for many unrelated buttons in one listener class, where a kind code chooses the
 * action and the type the target is cast to. Kinds 0 and 1 stop all sounds, clear every
 * pending-open flag on the host activity and raise their own request flag, lowering it only when
 * storage permission is already granted and the action goes ahead. Kinds 5 and 14 act only when
 * the overlay's click guard accepts the tap. Every other kind opens panels, dismisses dialogs,
 * forwards clicks or queues an ADB key task.
 */
package app.launcher.task

import android.widget.ImageButton
import app.boot.BackgroundExecutor
import app.boot.PermissionUtil
import app.cynetor.CyneTorPanel
import app.launcher.ui.AppDialog
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.AppListAdapter2
import app.launcher.ui.HubType
import app.launcher.ui.NavBarStatusController
import app.settings.PanelController
import app.launcher.ui.ShortcutBarController
import app.launcher.ui.ToastHelper
import app.lyrics.LyricCipher
import app.lyrics.LyricOverlay
import app.runner.AdbKey
import app.launcher.nav.SystemStatusPanel
import app.trafficlight.TrafficLightHelper
import app.trafficlight.TrafficLightOverlay
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import kotlin.jvm.internal.Ref

class ButtonClickListener2 internal constructor(
    private val kind: Int,
    private val target: Any
) : android.view.View.OnClickListener {

    override fun onClick(view: android.view.View) {
        when (kind) {
            0 -> {
                val controller = target as DockCardController
                CyneTorSound.stopAll()
                val activity = controller.host
                // Clears all other pending opens so only this request remains flagged.
                activity.pendingPanelOpen = false
                activity.pendingDrawerOpen = false
                activity.pendingSearchOpen = false
                activity.pendingWidgetOpen = false
                activity.pendingEditOpen = false
                activity.pendingSettingsOpen = false
                activity.dockCardRequested = true
                // Without storage permission the request flag stays set and no card is shown.
                if (controller.wallpaper().hasStoragePermission()) {
                    activity.dockCardRequested = false
                    val cardRoot = controller.settingsRoot.invoke()
                    if (cardRoot != null) {
                        // The card shows only when settingsRoot returns a view.
                        controller.showCard(cardRoot)
                    }
                }
            }
            1 -> {
                val controller = target as CyneTorPanel
                CyneTorSound.stopAll()
                val activity = controller.host
                activity.pendingPanelOpen = false
                activity.pendingDrawerOpen = false
                activity.pendingSearchOpen = false
                activity.pendingWidgetOpen = false
                activity.pendingEditOpen = false
                activity.pendingSettingsOpen = false
                activity.importPending = true
                // Same flag pattern as kind 0: importPending stays set until permission exists,
                // then the file list is refreshed.
                if ((controller.wallpaper() as DynamicWallpaperController).hasStoragePermission()) {
                    activity.importPending = false
                    controller.refreshFiles()
                }
            }
            // Kinds 2 to 4 were the text field's end-icon delegates (clear text, dropdown,
            // password toggle), library internals that the project never constructs.
            5 -> {
                val overlay = target as LyricOverlay
                // A tap rejected by tryClick does nothing.
                if (overlay.clickGuard.tryClick()) {
                    try {
                        val popup = LyricCipher.activePopup
                        if (popup != null) {
                            popup.dismiss()
                        }
                    } catch (e: Throwable) {
                    }
                    // Cleared even when dismiss threw, so no stale popup stays referenced.
                    LyricCipher.activePopup = null
                    overlay.onClosed?.invoke()
                }
            }
            6 -> {
                val adapter = target as AppListAdapter2
                // The state resets on every click; a missing storage permission only adds an error
                // toast.
                adapter.state.reset()
                val context = adapter.uiContext
                if (!PermissionUtil.hasStoragePermission(context)) {
                    ToastHelper.show(context, false, R.string.prl_error_missing_storage)
                }
            }
            7 -> {
                // The dialog is read from the holder at click time, not when the listener was
                // built.
                val handle = target as Ref.ObjectRef<*>
                val dialog = (handle.element as AppDialog)
                dialog.dismiss()
            }
            8 -> {
                val statusController = target as NavBarStatusController
                val activity = statusController.host as MainActivity
                if (!activity.hasAdminAccess()) {
                    ToastHelper.show(activity, false, R.string.common_admin_required)
                } else {
                    val result = runCatching {
                        // Any exception while opening the advanced hub becomes a failure toast.
                        PanelController.openPanel(activity, HubType.AdvancedHub, null)
                    }
                    if (result.exceptionOrNull() != null) {
                        ToastHelper.show(activity, false, R.string.common_operation_failed)
                    }
                }
            }
            9 -> {
                // Forwards the click to the button, or does nothing when it is null.
                val button = target as ImageButton?
                button?.performClick()
            }
            // Kinds 10 and 11 are left out: nothing constructs them and BlockReasons and
            // ShortcutBarController.toggle exist nowhere.
            12 -> {
                val panel = target as SystemStatusPanel
                // Queues AdbKey on the background executor only while the panel's pending flag is
                // set.
                if (panel.pending.get()) {
                    BackgroundExecutor.executor.execute(AdbKey(
                        24,
                        panel
                    ))
                }
            }
            // Kind 13 was the date picker's selector toggle, a library internal that the project
            // never constructs.
            14 -> {
                val overlay = target as TrafficLightOverlay
                // Hides the traffic light overlay only when the click guard accepts the tap.
                if (overlay.clickGuard.tryClick()) {
                    TrafficLightHelper.setShowing(overlay.context, false)
                }
            }
            else -> {
                // Every kind not matched above closes the settings panel activity.
                val activity = target as SettingsPanelActivity
                activity.closePanel()
            }
        }
    }
}
