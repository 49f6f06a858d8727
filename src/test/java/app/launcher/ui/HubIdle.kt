package app.launcher.ui

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Lets the hub's background loads and the main-thread steps they post run to the end. */
object HubIdle {
    fun drain(rounds: Int = 4) {
        repeat(rounds) {
            BackgroundExecutors.primaryExecutor.submit {}.get(10, TimeUnit.SECONDS)
            BackgroundExecutors.secondaryExecutor.submit {}.get(10, TimeUnit.SECONDS)
            AppListHelper.loadExecutor.submit {}.get(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
