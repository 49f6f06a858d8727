package app.music

import android.os.Handler
import android.os.Looper

/** The main-thread handler that automation rules post their app launches to. */
object AutomationHandler {
    val handler = Handler(Looper.getMainLooper())
}

/** Opens an app by package for an automation rule: AppLaunchTask's kind 0 (flag, context, package). */
typealias OpenMediaAppTask = AppLaunchTask
