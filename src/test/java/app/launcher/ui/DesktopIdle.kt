package app.launcher.ui

import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.boot.LanguageManager
import com.fenvevia.qiangu.launcher.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Starts the desktop as the system does and lets its background loads and the steps they post finish. */
object DesktopIdle {
    /**
     * The launcher's preferences of this test's application. The launcher keeps them for the
     * life of its process; Robolectric keeps statics between tests but not the files, so a test
     * starts as a new process does.
     */
    fun prefs(): SharedPreferences {
        LanguageManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        return LanguageManager.getPrefs(RuntimeEnvironment.getApplication())
    }

    fun start(): MainActivity {
        prefs()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        drain()
        return activity
    }

    fun drain(rounds: Int = 4) {
        repeat(rounds) {
            BackgroundExecutors.primaryExecutor.submit {}.get(10, TimeUnit.SECONDS)
            BackgroundExecutors.secondaryExecutor.submit {}.get(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** One touch event of [action] at ([x], [y]) dispatched to [view], its posted steps run. */
    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val ev = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(ev)
        ev.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
