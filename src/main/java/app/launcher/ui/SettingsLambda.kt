/*
 * Bundles many HubSettingsPanel actions into one function object whose kind picks the action.
 * Kinds 3, 7, 10 and 12 hand back the panel's root view, and kinds 5, 8, 9, 11, 14 and 15 build
 * sub-panels. The panel builders pass new SettingsLambda and PermissionResultHandler instances on
 * the same owner as callbacks, so sub-panels reach the owner's view and permission results through
 * this class. Other kinds run location permission flows or refresh and apply state, while kind 20
 * and the fallback return permission checks as a Boolean.
 */
package app.launcher.ui

import android.os.Build
import androidx.core.content.ContextCompat
import app.widget.CheckBoxHelper
import app.dock.pip.EqualizerPanel
import app.cynetor.CyneTorPanel
import app.launcher.control.NavPanel
import app.trafficlight.TrafficLightController
import app.trafficlight.TrafficLightPermissions
import app.widget.ToggleSwitch
import com.fenvevia.qiangu.launcher.gearvoice.GearVoiceSettingsUi

class SettingsLambda(
    private val kind: Int,
    private val owner: HubSettingsPanel,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> this.owner.closeCurrentPage()
            1 -> this.owner.reloadSettings()
            // Kind 2 reads trafficLightEnableRequested, which SettingsToggleListener kinds 7 and
            // 14 clear on switch-off. When the flag is false, the switch is synced to
            // TrafficLightController.isActive. When it is true, the light is enabled only once
            // fine location is granted (0 is PERMISSION_GRANTED); otherwise both location
            // permissions are requested with PermissionResultHandler kind 2.
            2 -> {
                val enableRequested = this.owner.trafficLightEnableRequested
                val activity = this.owner.activity
                if (!enableRequested) {
                    this.owner.setTrafficLightChecked(TrafficLightController.isActive(activity))
                } else if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    this.owner.enableTrafficLight()
                } else {
                    this.owner.requestMissingPermissions(
                        arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION").toList(),
                        listOf(HubSettingsPanel.foregroundLocationPermission()),
                        0,
                        PermissionResultHandler(2, this.owner),
                    )
                }
            }
            3 -> return this.owner.rootView
            // Kind 4 serves as NavPanel's completion callback and does nothing when the root view
            // is null.
            4 -> {
                val view = this.owner.rootView
                if (view != null) {
                    this.owner.onNavPanelDone(view)
                }
            }
            // NavPanel gets kind 3 as its root view supplier and kind 4 as its completion
            // callback, so both resolve against this same owner.
            5 ->
                return NavPanel(
                    this.owner.activity,
                    this.owner.settingsProvider,
                    SettingsLambda(3, this.owner),
                    PermissionResultHandler(1, this.owner),
                    SettingsLambda(4, this.owner),
                )
            6 ->
                if (this.owner.canApplyPendingChanges()) {
                    this.owner.applyPendingChanges()
                }
            7 -> return this.owner.rootView
            8 ->
                return CyneTorPanel(
                    this.owner.activity,
                    this.owner.settingsProvider,
                    SettingsLambda(7, this.owner),
                    PermissionResultHandler(3, this.owner),
                    PermissionResultHandler(4, this.owner),
                )
            9 -> return EqualizerPanel(this.owner.activity)
            10 -> return this.owner.rootView
            // The provider result is cast to DynamicWallpaperController, so a provider of any
            // other type fails with ClassCastException when the lambda runs.
            11 ->
                return ReceivePanelController(
                    this.owner.activity,
                    { this.owner.settingsProvider() as DynamicWallpaperController },
                    { SettingsLambda(10, this.owner)() as android.view.View? },
                )
            12 -> return this.owner.rootView
            13 -> {
                val view = this.owner.rootView
                if (view != null) {
                    this.owner.onGearVoiceDone(view)
                }
            }
            // Each callback is wrapped in a lambda, so its SettingsLambda or
            // PermissionResultHandler is created anew on every call rather than once here.
            14 ->
                return GearVoiceSettingsUi(
                    this.owner.activity,
                    this.owner.settingsProvider,
                    { SettingsLambda(12, this.owner)() as android.view.View? },
                    { result -> PermissionResultHandler(5, this.owner)(result) },
                    { SettingsLambda(13, this.owner)() },
                )
            15 -> return ToggleSwitch(this.owner.activity, null)
            16 -> {
                this.owner.refreshCards()
                this.owner.requestLocationAccess()
                ToastHelper.showResource(this.owner.activity, false, 2131822223)
            }
            // Kind 17 checks background location first. On API 30, with foreground granted and
            // background missing, it requests the background permission, or only refreshes the
            // cards if HubSettingsPanel.backgroundLocationPermission() returns null. On API 28,
            // backgroundPermission is null, so that branch is skipped and, with foreground
            // granted, the cards are only refreshed.
            17 -> {
                val activity = this.owner.activity
                // Background location only exists as a separate permission from API 29 on.
                val backgroundPermission =
                    if (Build.VERSION.SDK_INT >= 29) "android.permission.ACCESS_BACKGROUND_LOCATION" else null
                if (TrafficLightPermissions.hasLocationPermission(activity) &&
                    backgroundPermission != null &&
                    ContextCompat.checkSelfPermission(activity, backgroundPermission) != 0
                ) {
                    val backgroundLocationPermission = HubSettingsPanel.backgroundLocationPermission()
                    if (backgroundLocationPermission == null) {
                        this.owner.refreshCards()
                        return Unit
                    }
                    this.owner.requestMissingPermissions(
                        listOf(backgroundPermission),
                        listOf(backgroundLocationPermission),
                        0,
                        PermissionResultHandler(11, this.owner),
                    )
                    return Unit
                }
                // Without foreground location, fine and coarse are requested together, and the
                // result goes to PermissionResultHandler kind 12.
                if (!TrafficLightPermissions.hasLocationPermission(activity)) {
                    this.owner.requestMissingPermissions(
                        arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION").toList(),
                        listOf(HubSettingsPanel.foregroundLocationPermission()),
                        0,
                        PermissionResultHandler(12, this.owner),
                    )
                } else {
                    this.owner.refreshCards()
                }
            }
            // Kind 18 defers DesktopStatusTask kind 10 to the activity's main handler instead of
            // running it inline.
            18 -> this.owner.activity.mainHandler.post(DesktopStatusTask(10, this.owner))
            19 -> this.owner.activeDialog = null
            // Kind 20 and every unlisted kind return a Boolean: READ_PHONE_STATE granted for 20,
            // RECORD_AUDIO granted otherwise.
            20 ->
                return ContextCompat.checkSelfPermission(
                    this.owner.activity.applicationContext,
                    "android.permission.READ_PHONE_STATE",
                ) == 0
            else ->
                return ContextCompat.checkSelfPermission(
                    this.owner.activity.applicationContext,
                    "android.permission.RECORD_AUDIO",
                ) == 0
        }
        // Kinds without a return of their own yield Unit here.
        return Unit
    }
}
