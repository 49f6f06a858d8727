/*
 * Runs one of four deferred actions chosen by kind, casting target and argument to the types that
 * kind needs. Kind 0 replaces the navigation-app picker: it drops any old dialog, shows a dialog
 * with an empty list and records it in NavAppPicker under a new request id. It then posts an
 * AppListTask to fill the list, and falls back to the picker activity when the dialog cannot be
 * shown. Kinds 1 and 2 forward to PipWindowController and VehicleActionDialog. Any other kind
 * finishes an accessibility-service attach.
 */
package app.launcher.nav

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.boot.AttachFailure
import app.boot.LauncherHelper
import app.launcher.ui.AppListAdapter
import app.launcher.ui.AppUtils
import app.launcher.ui.HomeCompanyNavigator
import app.localmusic.MultiItemClickListener
import app.music.DismissCallback
import app.pip.PipWindowController
import app.savedstate.HostActivity
import app.solvivia.ActionItem
import app.solvivia.VehicleActionDialog
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.lang.ref.WeakReference

/**
 * [PickerDialogTask] (target, argument) → `() -> Any?`：
 * - kind 0：关闭旧弹窗，构建导航应用选择弹窗并投递 [AppListTask]；弹窗创建失败时改为启动选择页
 * - kind 1：触发 [PipWindowController.toggleSwap]
 * - kind 2：调 [VehicleActionDialog.runAction]
 * - 其他：无障碍服务挂载结束；导航栏不可见时上报一次 `a11yAttachFailed`
 */
class PickerDialogTask(
    private val target: Any?,
    private val kind: Int,
    private val argument: Any?,
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val activity = target as HostActivity
                val navigator = argument as HomeCompanyNavigator
                // The old dialog is cleared first, so tasks still pending for it no longer match
                // pickerDialog.
                NavAppPicker.pickerDialog?.dismiss()
                NavAppPicker.pickerDialog = null
                NavAppPicker.pickerAdapter = null
                try {
                    // The height comes from AppUtils.dialogHeight. The adapter starts empty, and
                    // AppListTask fills it later.
                    val listHeightPx = AppUtils.dialogHeight(activity, 420, 0.55f, 240)
                    val pickerAdapter = AppListAdapter(activity, mutableListOf())
                    NavAppPicker.pickerAdapter = pickerAdapter
                    val listView = ListView(activity).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            listHeightPx,
                        )
                        divider = null
                        dividerHeight = 0
                        overScrollMode = View.OVER_SCROLL_NEVER
                        isScrollingCacheEnabled = false
                        adapter = pickerAdapter
                    }
                    val title = activity.getString(R.string.ylj_dialog_simple_title_nav)
                    val subtitle = activity.getString(R.string.nav_app_picker_dialog_subtitle)
                    val dialog = AppUtils.showContentDialog(activity, title, listView, subtitle)
                    // A null dialog means it could not be shown, so the picker activity is started
                    // instead and no list is loaded.
                    if (dialog == null) {
                        NavAppPicker.pickerAdapter = null
                        NavAppPicker.pickerActivityRef = WeakReference(null)
                        NavAppPicker.launchPickerActivity(activity.applicationContext)
                        return Unit
                    }
                    NavAppPicker.pickerDialog = dialog
                    dialog.onDismiss = DismissCallback(dialog, 1)
                    listView.onItemClickListener =
                        MultiItemClickListener(pickerAdapter, navigator, dialog, 2)
                    // The id is increased before posting. If pickerRequestId was 4, the new task
                    // carries 5, and a task still queued with 4 finds a mismatch and does nothing.
                    val requestId = ++NavAppPicker.pickerRequestId
                    NavAppPicker.mainHandler.post(
                        AppListTask(
                            requestId,
                            dialog,
                            activity as MainActivity,
                            pickerAdapter,
                        ),
                    )
                } catch (throwable: Throwable) {
                    // Any failure while building or showing the dialog takes the same fallback to
                    // the picker activity.
                    NavAppPicker.pickerAdapter = null
                    NavAppPicker.pickerActivityRef = WeakReference(null)
                    NavAppPicker.launchPickerActivity(activity.applicationContext)
                }
                return Unit
            }
            1 -> {
                (target as PipWindowController).toggleSwap(argument as MainActivity)
                return Unit
            }
            2 -> {
                VehicleActionDialog.runActionNow(
                    target as VehicleActionDialog,
                    argument as ActionItem,
                )
                return Unit
            }
            else -> {
                val service = target as LauncherNavBarAccessibilityService
                // Cleared on every path, before the visibility check.
                service.attaching = false
                if (LauncherHelper.isNavBarVisible()) {
                    return Unit
                }
                val reason = argument as AttachFailure
                // The failure is reported only once while the flag is pending. The flag is cleared
                // before the event is sent, so a second call reports nothing.
                if (!service.attachFailurePending) {
                    return Unit
                }
                service.attachFailurePending = false
                LauncherNavBarAccessibilityService.reportEvent("a11yAttachFailed")
                return Unit
            }
        }
    }
}
