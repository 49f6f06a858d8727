package app.settings

import android.os.Handler
import android.os.Looper

/** Runs [task] at once when already on the main thread, else posts it to this main-looper handler. */
internal fun Handler.runOnMainThread(task: () -> Any?) {
    if (Looper.myLooper() == Looper.getMainLooper()) task() else post { task() }
}
