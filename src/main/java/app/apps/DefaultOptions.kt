package app.apps

import android.content.DialogInterface
import app.callback.ValueProvider
import app.savedstate.HostActivity

/**
 * Button actions of the membership prompts, by [kind]: 0 and 3 open the membership screen
 * (renew/manage), 1 opens it through the disclaimer flow, 2 and 5 start the trial, 4 opens the
 * screen to activate, 6 opens the member page without a callback.
 */
class DefaultOptions(
    @JvmField val activity: HostActivity,
    @JvmField val onDismiss: ValueProvider,
    @JvmField val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (activity.isFinishing || activity.isDestroyed) return
        when (kind) {
            0, 3, 4 -> MembershipPrompter.openMembershipScreen(activity, onDismiss)
            1 -> MembershipPrompter.openMembershipOrTrial(activity, onDismiss)
            2, 5 -> MembershipPrompter.startTrialInBackground(activity, onDismiss)
            else -> MembershipPrompter.showMemberPage(activity, onDismiss)
        }
    }
}
