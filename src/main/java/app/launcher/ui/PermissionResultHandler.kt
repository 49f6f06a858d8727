/*
 * One callback type for many HubSettingsPanel results, dispatched by mode. Modes cover
 * permission-request outcomes, clicks that open file-receive pages, loading-row updates, a sensor
 * request, a service subtitle and a file to open. The argument is cast without checks, so each
 * caller must pass the type its mode expects: BootPhase, View, a List of denied permissions,
 * Number, Boolean, SensorType, String? or File. Every branch acts through owner and its activity
 * and returns Unit.
 */
package app.launcher.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.apps.LicenseManager
import app.apps.LicenseVerifier
import app.boot.BootPhase
import app.boot.LauncherHelper
import app.launcher.task.CyneTorSound
import app.launcher.task.SwitchTask
import app.widget.CheckBoxHelper
import app.statusbar.PhoneStateMonitor
import app.statusbar.SensorType
import app.statusbar.StatusBarCover
import app.trafficlight.TrafficLightHelper
import app.trafficlight.TrafficLightSupport
import com.fenvevia.qiangu.launcher.R
import java.io.File

class PermissionResultHandler(
    val mode: Int,
    val owner: HubSettingsPanel,
) : (Any?) -> Any {
    override fun invoke(arg0: Any?): Any {
        when (mode) {
        0 -> {
                val phase = arg0 as BootPhase
                // The boot phase is not handled here; it is wrapped in a SwitchTask with code 25
                // and passed to the activity's postTask.
                owner.activity.postTask(SwitchTask(owner, 25, phase))
                return Unit
        }
        1 -> {
                val v = arg0 as View
                // Sound stops before leaving for the file-receive page, as it does in modes 3 and
                // 5.
                CyneTorSound.stopAll()
                val tasks = owner.getSettingsStore().controller
                // The open slot is kept for the return (SettingsPanelAction 17 reopens it) before
                // the request token is bumped, so callbacks of the left page are dropped.
                tasks.pendingSlot = tasks.activeSlot
                tasks.requestToken++
                owner.pendingFlag = true
                // Of the three page flags, mode 1 sets only pendingFlag, mode 3 only cardVisible
                // and mode 5 only isSearchPanelOpen. openFileReceive runs after all three are set.
                owner.isSearchPanelOpen = false
                owner.cardVisible = false
                owner.openFileReceive(v)
                return Unit
        }
        2 -> {
                val denied = arg0 as List<String>
                // An empty denied list means every requested permission is held. Otherwise
                // mediaPending is set before the system request is launched for just the denied
                // ones.
                if (denied.isEmpty()) {
                    owner.handleLocationPermissionResult()
                } else {
                    LauncherHelper.mediaPending = true
                    owner.launcherPermissionResult.launch(denied.toTypedArray())
                }
                return Unit
        }
        3 -> {
                val v = arg0 as View
                CyneTorSound.stopAll()
                val store = owner.getAppearanceStore()
                // The open file view is kept for the return (SettingsPanelAction 20 reopens it).
                store.lastFile = store.currentFile
                store.lastDoor = store.door
                store.requestId++
                owner.cardVisible = true
                owner.isSearchPanelOpen = false
                owner.pendingFlag = false
                owner.openFileReceive(v)
                return Unit
        }
        4 -> {
                val v = arg0 as View
                owner.updateStatusText(v)
                return Unit
        }
        5 -> {
                val v = arg0 as View
                CyneTorSound.stopAll()
                // This mode remembers its return state through the gear-voice UI instead of the
                // stores used by modes 1 and 3.
                owner.getGearVoiceUi().rememberFilesForReturn()
                owner.isSearchPanelOpen = true
                owner.pendingFlag = false
                owner.cardVisible = false
                owner.openFileReceive(v)
                return Unit
        }
        6 -> {
                // 定位权限申请结果
                val denied = arg0 as List<String>
                if (denied.isEmpty()) {
                    // A granted result activates traffic-light support only when it already
                    // reports active; otherwise it does nothing.
                    if (TrafficLightHelper.isActive(owner.activity)) {
                        TrafficLightHelper.activate(owner.activity)
                    }
                } else {
                    LauncherHelper.mediaPending = true
                    owner.permissionLauncher.launch(denied.toTypedArray())
                }
                return Unit
        }
        7 -> {
                // 显示加载行
                val msgRes = (arg0 as Number).toInt()
                // With no contentView nothing happens; otherwise the loading row is shown with
                // msgRes as its default message.
                owner.contentView?.let { root ->
                    owner.setLoadingRow(root, show = true, defaultMessageRes = msgRes)
                    owner.refreshAdbStatus(root)
                }
                return Unit
        }
        8 -> {
                val activeChanged = (arg0 as Boolean)
                val root = owner.contentView
                // contentView is cleared before use, so a second result for the same load finds
                // null and skips the row updates.
                owner.contentView = null
                if (root != null) {
                    owner.setLoadingRow(root, show = false, defaultMessageRes = null)
                    owner.refreshAdbStatus(root)
                    owner.refreshUpdateItem(root)
                }
                val activity = owner.activity
                // A true activeChanged is reported as a cancel: a short toast, a reset of the
                // ready-toast count and a main-panel refresh. Otherwise the license is checked
                // before the long grant toast, and a failed check calls exitOnTamper and returns
                // without any further UI changes.
                if (activeChanged) {
                    ToastHelper.showResource(
                        activity,
                        long = false,
                        message = R.string.adb_permission_canceled,
                    )
                    ReadyToastHelper.resetReadyToastCount(activity.applicationContext)
                    activity.getMainPanel().refreshState()
                } else {
                    val verifierEsc = LicenseVerifier.instance
                    if (!verifierEsc.isValid(activity)) {
                        // 授权校验未通过
                        LicenseManager.exitOnTamper()
                        return Unit
                    }
                    ToastHelper.showResource(
                        activity,
                        long = true,
                        message = R.string.adb_permission_granted,
                    )
                    // The status text changes only if contentView was non-null on entry.
                    root?.let {
                        owner.findValueText(it, R.id.adb_status_value)
                            ?.setText(R.string.adb_status_enabled)
                    }
                }
                return Unit
        }
        9 -> {
                val requestType = arg0 as SensorType
                // Dispatch is on the enum ordinal, so reordering SensorType constants changes
                // which branch runs. Ordinal 9 takes the phone-state path, 10, 23 and 28 the
                // location path, and any other value does nothing.
                when (requestType.ordinal) {
                    9 -> {
                        val activity = owner.activity
                        val proxy = activity.applicationContext
                        val phoneGranted = ContextCompat.checkSelfPermission(proxy, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        if (phoneGranted) {
                            PhoneStateMonitor.start(activity)
                            StatusBarCover.scheduleRetry()
                            // When phone state is already granted and a dialog is still showing,
                            // the permission request runs again through
                            // requestPhoneStatePermission.
                            if (owner.isDialogShowing()) {
                                owner.requestPhoneStatePermission()
                            }
                        } else {
                            // The request code is bumped and both callbacks get the new value: for
                            // example, 7 becomes 8 and both callbacks hold token 8.
                            val token = owner.expectedRequestCode + 1
                            owner.expectedRequestCode = token
                            val onGranted = PhoneStatePermissionCallback(token, owner, 0)
                            val onDenied = PhoneStatePermissionCallback(token, owner, 1)
                            owner.requestPermissionThen(
                                SettingsLambda(20, owner),
                                SourceFilter.grantPhoneStateCommand,
                                SourceFilter.hasPhoneStatePermission,
                                R.string.permission_phone_state_desc,
                                "\u7535\u8bdd\u72b6\u6001", // 电话状态
                                onGranted,
                                onDenied,
                            )
                        }
                    }
                    10, 23, 28 -> {
                        val activity = owner.activity
                        if (TrafficLightSupport.isSupported(activity)) {
                            if (TrafficLightHelper.isActive(activity)) {
                                // Background location exists as a separate permission only from
                                // Android 10 (Q). It is requested when not yet granted, and
                                // activation then runs either way.
                                val bgPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_BACKGROUND_LOCATION else null
                                if (bgPermission != null &&
                                    ContextCompat.checkSelfPermission(activity, bgPermission) !=
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    owner.requestBackgroundLocation(false)
                                }
                                TrafficLightHelper.activate(activity)
                            }
                        } else {
                        // When traffic lights are unsupported, fine and coarse location are
                        // requested instead, and mode 6 handles the result.
                        val requested = arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ).toList()
                        owner.requestMissingPermissions(
                            requested,
                            listOf(HubSettingsPanel.locationPermission()),
                            0,
                            PermissionResultHandler(6, owner),
                        )
                        }
                    }
                }
                return Unit
        }
        10 -> {
                // 设置页副标题
                val serviceClass = arg0 as String?
                if (owner.activity.isUiActive()) {
                    owner.rootView?.let { root ->
                        owner.findViewCached(root, R.id.garage_card)?.findViewById<TextView>(R.id.garage_subtitle)?.let { subtitle ->
                            subtitle.setText(
                                serviceClass?.let {
                                    owner.activity.getString(R.string.garage_service_ready_format, it)
                                } ?: owner.activity.getString(R.string.garage_service_none)
                            )
                        }
                    }
                }
                return Unit
        }
        11 -> {
                val denied = arg0 as List<String>
                // Modes 11 to 13 follow mode 2's pattern but refresh the cards on success; modes
                // 12 and 13 share permissionLauncher2.
                if (denied.isEmpty()) {
                    owner.refreshCards()
                } else {
                    LauncherHelper.mediaPending = true
                    owner.permissionLauncher3.launch(denied.toTypedArray())
                }
                return Unit
        }
        12 -> {
                val denied = arg0 as List<String>
                if (denied.isEmpty()) {
                    owner.refreshCards()
                } else {
                    LauncherHelper.mediaPending = true
                    owner.permissionLauncher2.launch(denied.toTypedArray())
                }
                return Unit
        }
        13 -> {
                val denied = arg0 as List<String>
                if (denied.isEmpty()) {
                    owner.refreshCards()
                } else {
                    LauncherHelper.mediaPending = true
                    owner.permissionLauncher2.launch(denied.toTypedArray())
                }
                return Unit
        }
        else -> {
                // 后台打开选中的文件
                val file = arg0 as File
                val activity = owner.activity
                // The toast is shown first, then the open is queued on the background executor as
                // FileOpenTask mode 3.
                ToastHelper.showResource(activity, false, R.string.mods_opening_file)
                activity.backgroundExecutor.execute(FileOpenTask(owner, 3, file))
                return Unit
        }
        }
    }
}
