package app.launcher.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import app.boot.LauncherHelper
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

/** What the app-list overlay asks of the live desktop: the app settings and app renaming. */
object AppListController {
    private const val ALIAS_PREFIX = "app_alias_"

    /** The desktop activity while it is alive; null when it is finishing or gone. */
    fun currentActivity(): MainActivity? =
        LauncherHelper.mainActivityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    /** Opens the system settings; a failed start only shows an error toast. */
    fun openDeviceSettings(activity: Activity) {
        val result = runCatching {
            activity.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        if (result.isFailure) {
            ToastHelper.showResource(activity, false, R.string.applist_error_open_device_setting)
        }
    }

    /**
     * Saves [label] as the name the list shows for [packageName]; a blank label drops the saved
     * name. The list's label cache is cleared so the next load shows it, then [onSaved] runs.
     */
    fun renameApp(activity: Activity, label: String, packageName: String, onSaved: () -> Any?) {
        val key = ALIAS_PREFIX + packageName.trim()
        val saved = runCatching {
            val editor = LauncherUtils.getPrefs(activity).edit()
            if (label.isBlank()) editor.remove(key) else editor.putString(key, label.trim())
            editor.commit()
        }.getOrDefault(false)
        if (!saved) {
            ToastHelper.showResource(activity, false, R.string.applist_error_save_alias)
            return
        }
        AppListHelper.labelCache.clear()
        onSaved()
    }

    /** The name saved for [packageName], or null when the app keeps its own label. */
    fun aliasOf(context: Context, packageName: String): String? =
        LauncherUtils.getPrefs(context).getString(ALIAS_PREFIX + packageName.trim(), null)
}
