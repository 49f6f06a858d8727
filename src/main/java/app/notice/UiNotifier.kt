package app.notice

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.boot.LauncherHelper

/** Short notices about the launcher's own windows: logged, and toasted while the desktop lives. */
object UiNotifier {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun toast(text: String) {
        Log.i("UiNotifier", text)
        val context = LauncherHelper.mainActivityRef?.get()
            ?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?.applicationContext ?: return
        mainHandler.post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }
}
