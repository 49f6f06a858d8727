package app.boot

import android.os.SystemClock
import app.log.Logger

/**
 * The boot auto-launch's record: the last outcome it reached and when, and whether the launch
 * delay is skipped for the next scheduling (a launch that is not a power-on one).
 */
object AppListSnapshot {
    @Volatile @JvmField var skipDelay = false
    @Volatile @JvmField var lastEvent: String? = null
    @Volatile @JvmField var lastEventAt = 0L

    fun record(event: String) {
        lastEvent = event
        lastEventAt = SystemClock.elapsedRealtime()
        Logger.d("BootLaunch 记录 $event")
    }
}
