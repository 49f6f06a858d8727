/*
 * Reacts to a first-launch setup dialog closing, with kind choosing the dialog. For K_NAV_BACK_USE
 * after the button that sets step3Blocked, it stores user_nav_home_configured as true in
 * launcher_prefs, refreshes the cards and completes the wizard. Any other nav dismiss completes
 * the wizard only while dialogShowing is still true.
 */
package app.launcher.ui

import android.content.Context
import android.content.DialogInterface

internal class SettingsDismissListener(
    private val owner: FirstLaunchSetup,
    private val kind: Int
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            K_NAV_BACK_USE ->{
                // step3Blocked is reset here, so it applies to a single dismiss.
                if(owner.step3Blocked==true){
                    owner.step3Blocked=false
                    owner.dialogShowing = false
                    val o =owner.activity.deskPanel()
                        val launcherActivity=o.activity
                        val o2 = launcherActivity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        o2?.edit()?.putBoolean("user_nav_home_configured", true)?.apply()

                    o.refreshCards()
                    owner. completeWizard()
                }else {
                    if (owner. dialogShowing == true) {
                        owner. dialogShowing = false
                        owner. completeWizard()
                    }
                }
            }
            K_OVERLAY_CONTINUE -> {
                if (owner. overlayNoticeShown == true) owner. overlayNoticeShown = false
            }
            else -> if (owner. adbPromptShown == true) {
                owner. adbPromptShown = false
                owner. dialogShowing = false
                owner. setGuideStep(3)
                owner. advanceSetup()
            }
        }
    }

    companion object {
        const val K_NAV_BACK_USE = 0
        const val K_OVERLAY_CONTINUE = 1
    }
}
