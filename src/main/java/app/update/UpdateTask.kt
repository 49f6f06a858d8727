package app.update

import app.savedstate.HostActivity

/**
 * Posted once the parking gate lets an update go ahead (kind 2): a downloaded file is installed,
 * otherwise the download starts.
 */
class UpdateTask(
  private val activity: HostActivity,
  private val info: UpdateInfo,
  private val kind: Int
) : Runnable {
  override fun run() {
    if (activity.isFinishing || activity.isDestroyed) {
      AppUpdateManager.downloading.set(false)
      return
    }
    val file = AppUpdateManager.pendingFile
    if (file != null && file.exists()) {
      AppUpdateManager.pendingFile = null
      Thread(AppUpdateManager.ApkInstallTask(activity, file, info), "AppUpdateGear").start()
    } else {
      UpdateAction(activity, info, Action.UNINSTALL).invoke()
    }
  }
}
