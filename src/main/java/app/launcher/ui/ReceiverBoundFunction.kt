/*
 * Routes one-argument calls to a receiver bound at construction, with the kind field choosing the
 * target. The targets are repository setup and reads for lights, energy feedback and wireless
 * charging; starting a service; gear-cue tests; and opening an app list. Kind 7 is the longest
 * path. It treats the receiver as a HubSettingsPanel, looks up the current status of the given
 * PermissionType through PermissionUtils.loadStates, and then either shows an already-open toast
 * or opens the matching system page or permission request. The receiver is stored by the
 * FunctionReferenceImpl base and cast on every call, so each instance's receiver type must match
 * its kind or the cast throws.
 */
package app.launcher.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import app.boot.AppListOverlay
import app.boot.LauncherHelper
import app.boot.NavBarBootCoordinator
import app.launcher.ServiceController
import app.launcher.nav.SwitchBinder
import app.settings.PermissionStatus
import app.settings.PermissionType
import app.settings.PermissionUtils
import app.widget.CheckBoxHelper
import gear.voice.GearCue
import gear.voice.GearVoiceAudio
import app.launcher.task.GearState
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.charging.WirelessChargingRepository
import com.fenvevia.qiangu.launcher.light.DaytimeLightRepository
import com.fenvevia.qiangu.launcher.light.ReadingLightRepository
import com.fenvevia.qiangu.launcher.setting.EnergyFeedbackRepository
import kotlin.jvm.internal.FunctionReferenceImpl

// One shared bound function reference class; each instance picks its target by kind.
class ReceiverBoundFunction(
    arity: Int,
    receiver: Any,
    owner: Class<*>,
    name: String,
    signature: String,
    @JvmField val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, 0), Function1<Any?, Any?> {
    /**
     * Branches that only run a setup method end with Unit, so every path still returns a value for
     * the Any? result.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            (receiver as DaytimeLightRepository).ensureCore(p1 as Context)
            Unit
        }
        // Read branches return whatever the repository method returns, without changing it.
        1 -> (receiver as DaytimeLightRepository).readOn(p1 as Context)
        2 -> {
            (receiver as EnergyFeedbackRepository).ensureCore(p1 as Context)
            Unit
        }
        3 -> (receiver as EnergyFeedbackRepository).readStrong(p1 as Context)
        4 -> {
            (receiver as ReadingLightRepository).ensureCore(p1 as Context)
            Unit
        }
        5 -> {
            (receiver as WirelessChargingRepository).ensureCore(p1 as Context)
            Unit
        }
        6 -> (receiver as WirelessChargingRepository).readOn(p1 as Context)
        7 -> {
            val type = p1 as PermissionType
            val panel = receiver as HubSettingsPanel
            val activity = panel.activity
            // The status is null when loadStates has no entry for this type, and null counts as
            // not ON in every check below.
            val state = PermissionUtils.loadStates(activity).find { it.type == type }?.status
            when (type) {
                PermissionType.OVERLAY -> when {
                    state == PermissionStatus.ON ->
                        ToastHelper.showResource(activity, false, R.string.hub_settings_permission_status_already_open)
                    else -> {
                        // When overlay is not ON, control goes to
                        // NavBarBootCoordinator.onFeatureGate, and the enable toast is shown
                        // afterwards whatever that call does.
                        NavBarBootCoordinator.onFeatureGate(activity)
                        ToastHelper.showResource(activity, true, R.string.hub_settings_permission_overlay_enable_toast)
                    }
                }
                PermissionType.WRITE_SECURE_SETTINGS -> when {
                    state == PermissionStatus.ON ->
                        ToastHelper.showResource(activity, false, R.string.hub_settings_permission_status_already_open)
                    // No toast appears when openSettings returns true; only a false return gives
                    // the open-failed toast.
                    !PermissionUtils.openSettings(
                        activity,
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                        "悬浮窗设置页打不开",
                    ) -> ToastHelper.showResource(activity, false, R.string.hub_settings_permission_open_failed)
                }
                PermissionType.LOCATION -> when {
                    state == PermissionStatus.ON ->
                        ToastHelper.showResource(activity, false, R.string.hub_settings_permission_status_already_open)
                    else -> panel.requireLocationPermission(
                        SettingsLambda(16, panel),
                        SettingsLambda(17, panel),
                    )
                }
                // This type ignores the loaded status and always tries to open the notification
                // listener settings.
                PermissionType.NOTIFICATIONS -> run {
                    // mediaPending is set before the launch and cleared only if startActivity
                    // throws, so after a successful launch it stays true.
                    LauncherHelper.mediaPending = true
                    val ok = runCatching {
                        activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    if (ok.isFailure) {
                        LauncherHelper.mediaPending = false
                    }
                    // The same failed result also shows the open-failed toast, so a failed launch
                    // both clears the flag and tells the user.
                    if (!ok.isSuccess) {
                        ToastHelper.showResource(panel.activity, false, R.string.hub_settings_permission_open_failed)
                    }
                }
                PermissionType.ALL_FILES -> when {
                    state == PermissionStatus.ON ->
                        ToastHelper.showResource(activity, false, R.string.hub_settings_permission_status_already_open)
                    // The SDK check runs first and short-circuits. Below Android 11 (API 30) the
                    // all-files page is never tried, and the panel's settingsProvider, cast to
                    // WallpaperController, requests storage permission. From API 30 up, a false
                    // openSettings gives the open-failed toast.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                        !PermissionUtils.openSettings(
                            activity,
                            Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:${activity.packageName}"),
                            ),
                            "文件访问设置页打不开",
                        ) -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            ToastHelper.showResource(activity, false, R.string.hub_settings_permission_open_failed)
                        } else {
                            (panel.settingsProvider() as WallpaperController).requestStoragePermission()
                        }
                }
                // Microphone and phone share one rationale flow. openedAlready carries the ON
                // status, and the PermissionTipSpec bundles a key string, a one-item permission
                // list, the permission itself and three string resources.
                PermissionType.MICROPHONE -> panel.requestPermissionWithRationale(
                    permission = Manifest.permission.RECORD_AUDIO,
                    openedAlready = state == PermissionStatus.ON,
                    spec = PermissionTipSpec(
                        "nav_bar_spectrum_mic_asked",
                        CheckBoxHelper.listOf(Manifest.permission.RECORD_AUDIO),
                        Manifest.permission.RECORD_AUDIO,
                        R.string.hub_settings_permission_mic_tip_title,
                        R.string.hub_settings_permission_mic_tip_dismiss,
                        R.string.hub_settings_permission_mic_tip_enable,
                    ),
                )
                PermissionType.PHONE -> panel.requestPermissionWithRationale(
                    permission = Manifest.permission.READ_PHONE_STATE,
                    openedAlready = state == PermissionStatus.ON,
                    spec = PermissionTipSpec(
                        "status_bar_phone_perm_asked",
                        CheckBoxHelper.listOf(Manifest.permission.READ_PHONE_STATE),
                        Manifest.permission.READ_PHONE_STATE,
                        R.string.hub_permission_phone_title,
                        R.string.hub_settings_permission_phone_tip_dismiss,
                        R.string.hub_settings_permission_phone_tip_enable,
                    ),
                )
                PermissionType.BLUETOOTH -> when {
                    // Below Android 12 (API 31), BLUETOOTH_CONNECT is not requested and the
                    // already-open toast is shown. openedAlready is false in the else branch
                    // because the ON case never reaches it.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S || state == PermissionStatus.ON ->
                        ToastHelper.showResource(activity, false, R.string.hub_settings_permission_status_already_open)
                    else -> panel.requestPermissionWithRationale(
                        permission = Manifest.permission.BLUETOOTH_CONNECT,
                        openedAlready = false,
                        spec = PermissionTipSpec(
                            "bluetooth_perm_rationale_asked",
                            CheckBoxHelper.listOf(Manifest.permission.BLUETOOTH_CONNECT),
                            Manifest.permission.BLUETOOTH_CONNECT,
                            R.string.settings_permission_bluetooth_means,
                            R.string.settings_permission_dialog_not_now,
                            R.string.settings_permission_dialog_continue,
                        ),
                    )
                }
                else -> {}
            }
            // Types with no branch above, and every branch here, end in Unit.
            Unit
        }
        // Kind 8 (a nav-bar item click) is left out: nothing constructs it and its target exists nowhere.
        9 -> {
            // Kinds 9 and 10 do the same thing: each passes the bound controller and the context
            // to ServiceController.start.
            ServiceController.start(receiver as ServiceController, p1 as Context)
            Unit
        }
        10 -> {
            ServiceController.start(receiver as ServiceController, p1 as Context)
            Unit
        }
        // The cue may be null and is passed through to GearVoiceAudio.isAvh unchanged.
        11 -> GearVoiceAudio.isAvh(p1 as GearCue?)
        // A null cue, or a slot outside these four gear cues, gives false.
        12 -> when ((p1 as GearCue?)?.state) {
            GearState.GEAR_P,
            GearState.GEAR_R,
            GearState.GEAR_N,
            GearState.GEAR_D,
            -> true
            else -> false
        }
        // As with kind 11, a null cue goes straight to GearVoiceAudio.isPark.
        13 -> GearVoiceAudio.isPark(p1 as GearCue?)
        14 -> {
            // Passes the bound overlay and the context to AppListOverlay.launchAppList.
            AppListOverlay.launchAppList(receiver as AppListOverlay, p1 as Context)
            Unit
        }
        else -> {
            // Kind 15, and any other kind without its own branch, also opens the app list this
            // way.
            AppListOverlay.launchAppList(receiver as AppListOverlay, p1 as Context)
            Unit
        }
    }
}
