package app.launcher.task

import android.widget.ImageButton
import app.form.DropdownBinder
import app.form.DropdownController
import app.form.PasswordHolder
import app.hints.BlockReasons
import app.hub.HubNavigator
import app.boot.BackgroundExecutor
import app.boot.PermissionUtil
import app.launcher.ui.AppDialog
import app.launcher.ui.AppListAdapter2
import app.launcher.ui.HubType
import app.launcher.ui.NavBarStatusController
import app.settings.PanelController
import app.launcher.ui.ShortcutBarController
import app.launcher.ui.ToastHelper
import app.lyrics.LyricCipher
import app.lyrics.LyricOverlay
import app.media.MediaCardController
import app.runner.AdbKey
import app.launcher.nav.SystemStatusPanel
import app.trafficlight.TrafficLightHelper
import app.trafficlight.TrafficLightOverlay
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import kotlin.jvm.internal.Ref

/**
 * kind fixes the type of target; a mismatched pair throws ClassCastException.
 */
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
                // Every other pending open request is dropped. dockCardRequested stays true unless
                // canShowCard allows showing now.
                activity.pendingPanelOpen = false
                activity.pendingDrawerOpen = false
                activity.pendingSearchOpen = false
                activity.pendingWidgetOpen = false
                activity.pendingEditOpen = false
                activity.pendingSettingsOpen = false
                activity.dockCardRequested = true
                if (controller.wallpaper().hasStoragePermission()) {
                    activity.dockCardRequested = false
                    // A null root clears the request without showing anything.
                    val cardRoot = controller.settingsRoot.invoke()
                    if (cardRoot != null) {
                        controller.showCard(cardRoot)
                    }
                }
            }
            1 -> {
                val controller = target as MediaCardController
                CyneTorSound.stopAll()
                val activity = controller.activity
                activity.pendingPanelOpen = false
                activity.pendingDrawerOpen = false
                activity.pendingSearchOpen = false
                activity.pendingWidgetOpen = false
                activity.pendingEditOpen = false
                activity.pendingSettingsOpen = false
                activity.dockCardRequested = true
                if ((controller.panelProvider.invoke() as PanelController).canShowCard()) {
                    activity.dockCardRequested = false
                    controller.openCard()
                }
            }
            2 -> {
                val binder = target as DropdownBinder
                val input = binder.input
                if (input != null) {
                    input.text?.clear()
                    binder.refresh()
                }
            }
            3 -> {
                val dropdown = target as DropdownController
                dropdown.toggle()
            }
            4 -> {
                val holder = target as PasswordHolder
                val passwordView = holder.passwordView
                if (passwordView != null) {
                    // The caret position is saved first and restored after the switch.
                    val selectionEnd = passwordView.selectionEnd
                    val current = holder.passwordView
                    // Masked text becomes visible; any other state becomes masked.
                    if (current != null && (current.transformationMethod is android.text.method.PasswordTransformationMethod)) {
                        holder.passwordView.transformationMethod = null
                    } else {
                        holder.passwordView.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
                    }
                    if (selectionEnd >= 0) {
                        holder.passwordView.setSelection(selectionEnd)
                    }
                    holder.refresh()
                }
            }
            5 -> {
                val overlay = target as LyricOverlay
                // clickGuard drops repeated clicks. Errors from dismiss are ignored, and the popup
                // reference is still cleared and onClosed still called.
                if (overlay.clickGuard.tryClick()) {
                    try {
                        val popup = LyricCipher.activePopup
                        if (popup != null) {
                            popup.dismiss()
                        }
                    } catch (e: Throwable) {
                    }
                    LyricCipher.activePopup = null
                    overlay.onClosed?.invoke()
                }
            }
            6 -> {
                val adapter = target as AppListAdapter2
                // The state is reset whether or not storage permission is granted; the toast only
                // informs.
                adapter.state.reset()
                val context = adapter.context
                if (!PermissionUtil.hasStoragePermission(context)) {
                    ToastHelper.show(context, false, R.string.prl_error_missing_storage)
                }
            }
            7 -> {
                // The dialog is read from the holder at click time, so it must be set before the
                // click.
                val handle = target as Ref.ObjectRef<*>
                val dialog = (handle.element as AppDialog)
                dialog.dismiss()
            }
            8 -> {
                val statusController = target as NavBarStatusController
                val activity = statusController.host as MainActivity
                // Without admin access only a toast is shown. Failures opening the hub become a
                // toast rather than an exception.
                if (!activity.hasAdminAccess()) {
                    ToastHelper.show(activity, false, R.string.common_admin_required)
                } else {
                    val result = runCatching {
                        HubNavigator.open(activity, HubType.AdvancedHub, null)
                    }
                    if (result.exceptionOrNull() != null) {
                        ToastHelper.show(activity, false, R.string.common_operation_failed)
                    }
                }
            }
            9 -> {
                // A null button makes the click a no-op.
                val button = target as ImageButton?
                button?.performClick()
            }
            10 -> {
                val host = target as MainActivity
                // With no reason from BlockReasons, the fixed string resource is shown.
                val messageRes = BlockReasons.reasonFor(host) ?: 2131821967
                ToastHelper.show(host, false, messageRes)
            }
            11 -> {
                val shortcutBar = target as ShortcutBarController
                shortcutBar.toggle()
            }
            12 -> {
                val panel = target as SystemStatusPanel
                // The key is only sent while the panel is active, and it is sent on the background
                // executor.
                if (panel.pending.get()) {
                    BackgroundExecutor.executor.execute(AdbKey(
                        24,
                        panel
                    ))
                }
            }
            13 -> {
                val picker = target as com.google.android.material.datepicker.l_2
                picker.I()
            }
            14 -> {
                val overlay = target as TrafficLightOverlay
                if (overlay.clickGuard.tryClick()) {
                    TrafficLightHelper.setShowing(overlay.context, false)
                }
            }
            else -> {
                val activity = target as SettingsPanelActivity
                activity.closePanel()
            }
        }
    }
}
