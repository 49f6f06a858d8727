package app.settings

import android.content.Context
import app.boot.AdbStateNotifier

/** Local ADB from the settings side, where no activity's authoriser is at hand. */
object LocalAdbHelper {
    /** Wakes the ADB channel and asks it for authorisation; the notifier's listeners see the outcome. */
    fun authorize(context: Context) {
        AdbStateNotifier.ensureConnected(context.applicationContext)
        AdbStateNotifier.requestAuthorization(0, null)
    }
}
