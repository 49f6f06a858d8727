/*
 * Stores the user's wish to make this app the default home screen in two preference flags, and
 * withdraws that wish only after repeated evidence that another launcher is the default.
 * checkDefaultHome asks MainActivityLauncher first and then the package manager's HOME resolution.
 * Each time both say the app is not home, failureCount rises, and from the second consecutive miss
 * on the flags are cleared. The mark methods and clearDefaultHomeState reset the counter.
 */
package app.boot

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.util.concurrent.atomic.AtomicInteger

object DefaultHomeHelper {
    @JvmField
    val failureCount = AtomicInteger(0)
    @Volatile
    @JvmField
    var promptShown = false
    @Volatile
    @JvmField
    var lastCheckTime = 0L

    @Volatile
    @JvmField
    var switchWanted = false

    @JvmStatic
    fun isDefaultHomeWanted(context: Context): Boolean {
        val prefs = LanguageManager.defaultInstance.prefs(context)
        // default_home_switch_state is treated as the older flag: when only it is set, it is
        // copied into default_home_user_wanted so that later reads hit the first check.
        if (prefs.getBoolean("default_home_user_wanted", false)) return true
        if (prefs.getBoolean("default_home_switch_state", false)) {
            prefs.edit().putBoolean("default_home_user_wanted", true).apply()
            return true
        }
        return false
    }

    @JvmStatic
    fun markUserWanted(context: Context, reason: String) {
        val prefs = LanguageManager.defaultInstance.prefs(context)
        // When the flag is already set, nothing is written and failureCount is left as it is, so
        // only the first marking resets the counter.
        if (prefs.getBoolean("default_home_user_wanted", false)) return
        prefs.edit().putBoolean("default_home_user_wanted", true).apply()
        failureCount.set(0)
    }


    @JvmStatic
    fun markDefaultHomeWanted(context: Context) {
        failureCount.set(0)
        LanguageManager.defaultInstance.prefs(context).edit()
            .putBoolean("default_home_switch_state", true)
            .putBoolean("default_home_user_wanted", true)
            .apply()
    }


    @JvmStatic
    fun isOurLauncherResolved(context: Context): Boolean {
        val probe = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addCategory(Intent.CATEGORY_DEFAULT)
        // MATCH_DEFAULT_ONLY limits the answer to the activity the system would launch for HOME,
        // and a null result counts as not ours.
        val resolved = context.packageManager.resolveActivity(
            probe, PackageManager.MATCH_DEFAULT_ONLY
        ) ?: return false
        return resolved.activityInfo?.packageName == context.packageName
    }

    @JvmStatic
    fun checkDefaultHome(context: Context, reason: String) {
        val appContext = context.applicationContext
        val mode = MainActivityLauncher.mode
        if (MainActivityLauncher.isHomeLauncherActive(appContext)) {
            "note-already:" + reason
            markDefaultHomeWanted(appContext)
            return
        }
        // A resolved HOME that is ours ends the check without touching failureCount, so it neither
        // counts as a miss nor resets the run.
        if (isOurLauncherResolved(appContext)) {
            return
        }
        // 需连续两次确认默认桌面不是本应用才清除状态；
        // failureCount 在 markUserWanted / markDefaultHomeWanted / clearDefaultHomeState 中重置。
        val consecutive = failureCount.incrementAndGet()
        // The first miss makes consecutive 1 and returns. The second makes it 2 and may clear.
        // Until something resets the counter, every later miss also reaches the clear step.
        if (consecutive < 2) return

        if (isDefaultHomeWanted(appContext)) {
            clearDefaultHomeState(appContext, "confirmed-not-ours:$reason")
        }
    }

    @JvmStatic
    fun clearDefaultHomeState(context: Context, reason: String) {
        LanguageManager.defaultInstance.prefs(context).edit()
            .putBoolean("default_home_user_wanted", false)
            .putBoolean("default_home_switch_state", false)
            .apply()
        failureCount.set(0)

    }
}
