package app.update

import android.content.Context
import app.savedstate.HostActivity

/** What a choice in the update dialog does with the offered release. */
enum class Action {
  /** Replace the installed build with the offered one: download, then install. */
  UNINSTALL,

  /** Skip this version: it is stored as ignored and not offered again by automatic checks. */
  IGNORE
}

/** A button's action in the update dialog, run once the user chose it. */
class UpdateAction(
  private val activity: HostActivity,
  private val info: UpdateInfo,
  private val action: Action
) : () -> Unit {
  override fun invoke() {
    when (action) {
      Action.UNINSTALL -> {
        AppUpdateManager.pendingInfo = info
        AppUpdateManager.startDownload(activity, activity, true)
      }

      Action.IGNORE -> {
        AppUpdateManager.pendingInfo = null
        activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
          .putInt("update_ignored_version_code", info.versionCode).apply()
      }
    }
  }
}
