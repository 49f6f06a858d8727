package app.update

import app.savedstate.HostActivity

/**
 * The update prompt went away without a choice (or its activity is gone): the in-flight state is
 * cleared so a later check can offer the release again.
 */
object UpdateListeners : () -> Unit {
  override fun invoke() {
    AppUpdateManager.downloading.set(false)
  }
}

/** Confirms an offered release with a live activity: shows the update dialog for it. */
object UpdateCallbacks : (HostActivity, UpdateInfo) -> Unit {
  override fun invoke(activity: HostActivity, info: UpdateInfo) {
    UpdateDialogs.showUpdateDialog(
      activity,
      info,
      UpdateAction(activity, info, Action.IGNORE),
      DismissListener(activity, 1)
    )
  }
}
