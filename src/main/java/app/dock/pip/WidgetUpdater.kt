package app.dock.pip

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.launcher.control.MainThreadTask
import app.launcher.ui.MusicCardListener
import app.launcher.ui.PanelDelayedRunnable
import com.fenvevia.qiangu.launcher.equalizer.EqualizerKeepAliveService
import java.util.concurrent.CopyOnWriteArrayList

object WidgetUpdater {
    /** Registered listeners notified by [notifyListeners]. */
    @JvmField
    val listeners = CopyOnWriteArrayList<MusicCardListener>()

    /** Runs the refresh task on the main thread, directly when already there. */
    @JvmStatic
    fun refresh(context: Context) {
        val task = MainThreadTask(context.applicationContext, 1)
        val mainLooper = Looper.getMainLooper()
        // On the main thread the task runs before refresh returns. Elsewhere it is posted.
        if (Looper.myLooper() == mainLooper) {
            task.run()
        } else {
            Handler(mainLooper).post(task)
        }
    }

    /** Posts a refresh to each listener whose activity is still active; failures are ignored. */
    @JvmStatic
    fun notifyListeners(context: Context) {
        // CopyOnWriteArrayList tolerates adds and removes during this loop. runCatching keeps one
        // failing listener from stopping the rest.
        for (listener in listeners) {
            runCatching {
                val panel = listener.panel
                val activity = panel.activity
                if (activity.isActive()) {
                    activity.handler.post(PanelDelayedRunnable(panel, 2))
                }
            }
        }
    }

    @JvmStatic
    fun restart(context: Context) {
        val app = context.applicationContext
        // The keep-alive service reapplies the equalizer while it is on and stops itself when off.
        runCatching { app.startService(Intent(app, EqualizerKeepAliveService::class.java)) }
        // Listeners are notified only after the service start returns.
        notifyListeners(context)
    }
}
