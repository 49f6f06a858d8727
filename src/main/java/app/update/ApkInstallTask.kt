package app.update

import app.savedstate.HostActivity
import java.io.File

/**
 * A download finished (or failed, [file] null) and reached the main thread: the update manager
 * reports the failure or installs the file once the car is parked.
 */
class ApkInstallTask(
  private val activity: HostActivity,
  private val info: UpdateInfo,
  private val file: File?
) : Runnable {
  override fun run() {
    AppUpdateManager.onDownloadComplete(activity, info, file)
  }
}
