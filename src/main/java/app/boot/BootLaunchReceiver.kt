package app.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Manifest receiver for the boot, power and wake broadcasts; every action goes to
 * [NavBarBootCoordinator.onBroadcast], which decides what each one does.
 */
class BootLaunchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        NavBarBootCoordinator.onBroadcast(context, action)
    }
}
