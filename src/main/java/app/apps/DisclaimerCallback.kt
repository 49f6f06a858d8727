package app.apps

import app.callback.ValueProvider
import app.savedstate.HostActivity

/**
 * Called once the membership disclaimer (kind 0) or agreement (kind 1) is accepted: both go on to
 * the membership screen with the original callback.
 */
class DisclaimerCallback(
    @JvmField val activity: HostActivity,
    @JvmField val onDismiss: ValueProvider,
    @JvmField val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) return
        MembershipPrompter.openMembershipScreen(activity, onDismiss)
    }
}
