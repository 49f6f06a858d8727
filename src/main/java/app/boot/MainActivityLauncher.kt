package app.boot

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import com.fenvevia.qiangu.launcher.MainActivity

/** Brings the desktop activity to the front, restarts it, or ends the process for a restart. */
object MainActivityLauncher {

    /** How the desktop was last brought up: 0 not yet, 1 moved to front, 2 launched. */
    @Volatile @JvmField var mode = 0

    fun isHomeLauncherActive(context: Context): Boolean = DefaultHomeChecker.isDefaultHome(context)

    fun isInMultiWindowMode(): Boolean =
        LauncherHelper.mainActivity()?.takeIf { !it.isFinishing && !it.isDestroyed }?.isInMultiWindowMode == true

    /**
     * Moves the running desktop's task to the front; without a live desktop it is launched when
     * [launchIfMissing] allows. Returns whether the desktop was brought up.
     */
    fun moveToFrontOrLaunch(activity: MainActivity?, context: Context, launchIfMissing: Boolean): Boolean {
        val appContext = context.applicationContext
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            val moved = runCatching {
                appContext.getSystemService(ActivityManager::class.java).moveTaskToFront(activity.taskId, 0)
                true
            }.getOrDefault(false)
            if (moved) {
                mode = 1
                return true
            }
        }
        if (!launchIfMissing) return false
        return runCatching {
            appContext.startActivity(
                Intent(appContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            mode = 2
            true
        }.getOrElse {
            Log.w("MainActivityLauncher", "launch failed: ${it.message}")
            false
        }
    }

    /** Starts the desktop in a fresh task, e.g. after the app language changed. */
    fun restartApp(context: Context) {
        val appContext = context.applicationContext
        val intent = Intent(appContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        runCatching { appContext.startActivity(intent) }
            .onFailure { Log.w("MainActivityLauncher", "restart failed: ${it.message}") }
    }

    fun exitProcess() {
        Process.killProcess(Process.myPid())
    }
}
