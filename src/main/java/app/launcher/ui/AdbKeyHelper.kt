package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Opening the system screen where the user switches on (wireless) debugging for the local ADB. */
object AdbKeyHelper {

    /** Opens the developer options; [onFailed] runs when no screen can show them. */
    @JvmStatic
    fun launchEnableUi(context: Context, onFailed: () -> Unit) {
        val opened = runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        if (!opened) onFailed()
    }
}
