/*
 * Completes the asynchronous click-sound load started by ClickSoundPlayer.loadSound, setting
 * loaded when the sample matching soundId succeeds.
 */
package app.launcher.control

import android.content.Context
import android.media.SoundPool

class SoundLoadListener(@JvmField val context: Context) : SoundPool.OnLoadCompleteListener {

    override fun onLoadComplete(pool: SoundPool?, sampleId: Int, status: Int) {
        // Status 0 with the current soundId marks success; a waiting click (loading set) replays
        // with force when the sound is enabled. Any other outcome clears loading.
        if (status == 0 && sampleId == ClickSoundPlayer.soundId) {
            ClickSoundPlayer.loaded = true
            if (ClickSoundPlayer.loading && ClickSoundPlayer.isEnabled(context)) {
                ClickSoundPlayer.loading = false
                ClickSoundPlayer.playClick(context, true)
                return
            } else {
                ClickSoundPlayer.loading = false
                return
            }
        }
        ClickSoundPlayer.loading = false
        if (ClickSoundPlayer.loadFailureReported) {
            return
        }
        ClickSoundPlayer.loadFailureReported = true
    }
}
