/*
 * Handles the first-launch setup dialog buttons, choosing the branch by kind and updating
 * FirstLaunchSetup's flags before moving setup on. Most branches clear the flag of the dialog they
 * answer before acting, and SettingsDismissListener checks those same flags.
 */
package app.launcher.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import platform.VehicleControl

internal class SettingsDialogClickListener(
    private val owner: FirstLaunchSetup,
    private val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            K_OVERLAY_OPEN -> {
                val ctx = owner.activity
                owner.overlayNoticeShown = false
                // Opens the system overlay-permission screen for this package. If starting it
                // throws, setup carries on exactly as with K_OVERLAY_CONTINUE.
                runCatching {
                    ctx.startActivity(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + ctx.packageName))
                    )
                }.onFailure {
                    owner.markEarlyReady()
                    owner.checkSetupState()
                }
            }
            K_OVERLAY_CONTINUE -> {
                owner.overlayNoticeShown = false
                owner.markEarlyReady()
                owner.checkSetupState()
            }
            K_ADB_NEUTRAL -> {
                owner.adbPromptShown = false
                owner.dialogShowing = false
                // suspended stops a second self-permission process from starting if this button is
                // handled again. The hint is shown and refreshed before the request starts.
                if (!owner.suspended) {
                    owner.suspended = true
                    val activity = owner.activity
                    activity.showSetupHint = true
                    activity.setupHintTitle = 2131820647
                    activity.setupHintMessage = 2131822450
                    activity.refreshSetupHint()
                    VehicleControl.requestSelfPermissionProcess(
                        activity,
                        SetupPermissionCallback(owner, 0),
                        SetupPermissionCallback(owner, 1)
                    )
                }
            }
            K_ADB_POSITIVE -> {
                owner.adbPromptShown = false
                owner.dialogShowing = false
                // These are the same steps SettingsDismissListener runs when the ADB prompt is
                // dismissed.
                owner.setGuideStep(3)
                owner.advanceSetup()
            }
            K_NAV_BACK_USE -> {
                // Set before dismiss() so the dismiss handling, which reads step3Blocked, takes the
                // configured-home path.
                owner.step3Blocked = true
                (dialog as? AppDialog)?.dismiss()
            }
            else -> {
                // Any kind outside 0 to 4 ends the wizard.
                owner.dialogShowing = false
                owner.completeWizard()
            }
        }
    }

    /**
     * These values belong to this class only; SettingsDismissListener numbers K_NAV_BACK_USE and
     * K_OVERLAY_CONTINUE differently.
     */
    companion object {
        const val K_OVERLAY_OPEN = 0
        const val K_OVERLAY_CONTINUE = 1
        const val K_ADB_NEUTRAL = 2
        const val K_ADB_POSITIVE = 3
        const val K_NAV_BACK_USE = 4
    }
}
