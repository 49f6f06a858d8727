package app.update

import app.savedstate.HostActivity

/**
 * The Exit choice of a mandatory update that the user refuses: kind 1 closes the activity, since
 * it may not go on with the old version.
 */
class DismissListener(
  private val activity: HostActivity,
  private val kind: Int
) : () -> Unit {
  override fun invoke() {
    AppUpdateManager.pendingInfo = null
    if (!activity.isFinishing && !activity.isDestroyed) activity.finishAffinity()
  }
}
