package app.audio

import android.media.Ringtone
import android.os.Build
import androidx.annotation.RequiresApi

/** Sound settings shared by the short alert tones. */
object DynamicsHelper {

    /** A short alert plays once at full ringtone volume. */
    @RequiresApi(Build.VERSION_CODES.P)
    fun configureRingtone(ringtone: Ringtone) {
        ringtone.isLooping = false
        ringtone.volume = 1.0f
    }
}
