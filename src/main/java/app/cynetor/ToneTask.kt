package app.cynetor

import android.media.ToneGenerator

/**
 * Tone step guarded so that a newer tone is never touched. Kind 0 plays the tone, kind 1 finishes
 * it, any other kind releases a generator that is waiting to be released.
 */
class ToneTask(private val tone: ToneGenerator, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Plays only while this generator is still current. The second argument is the
                // duration, 420 ms.
                if (CyneTorSound.toneGenerator !== tone) return
                try {
                    tone.startTone(93, 420)
                } catch (_: Throwable) {
                }
            }
            1 -> {
                if (CyneTorSound.toneGenerator !== tone) return
                // A tone replaced meanwhile does not report finishing.
                CyneTorSound.onToneFinished()
            }
            else -> {
                if (CyneTorSound.releaseTone !== tone) return
                // The slot is cleared before release so the generator is released only once and a
                // newer one is untouched.
                CyneTorSound.releaseTone = null
                try {
                    tone.release()
                } catch (_: Throwable) {
                }
            }
        }
    }
}
