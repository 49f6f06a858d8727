package app.cynetor

import android.media.Ringtone

/**
 * Stops [ringtone] only while it is still the one tracked by [CyneTorSound].
 * Kind 0 checks and clears the releasing slot; any other kind checks the playing ringtone.
 */
class RingtoneStopTask(private val ringtone: Ringtone, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Identity check: a ringtone replaced after this task was posted is left alone.
                if (CyneTorSound.fallbackRingtone !== ringtone) return
                // The slot is cleared before stopping so the ringtone is stopped through this path
                // only once.
                CyneTorSound.fallbackRingtone = null
                try {
                    ringtone.stop()
                } catch (_: Throwable) {
                }
            }
            else -> {
                // Stops only the ringtone still playing; stop errors are ignored.
                if (CyneTorSound.ringtone !== ringtone) return
                try {
                    ringtone.stop()
                } catch (_: Throwable) {
                }
            }
        }
    }
}
