/*
 * Reacts to system audio playback changes by rescheduling the keep-alive service's retry action,
 * so that a burst of callbacks becomes one run.
 */
package app.dock.pip

import android.content.Context
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import app.apps.LicenseManager
import com.fenvevia.qiangu.launcher.equalizer.EqualizerKeepAliveService

/**
 * Re-posts the service's re-apply task, 350 ms later, whenever the system playback
 * configuration changes while the equalizer is enabled.
 */
class EqualizerPlaybackCallback(
    val service: EqualizerKeepAliveService
) : AudioManager.AudioPlaybackCallback() {
    override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration?>?) {
        val svc = service
        val enabled = svc.applicationContext
            .getSharedPreferences("equalizer_trial", Context.MODE_PRIVATE)
            .getBoolean("enabled", false)
        // The flag and license are checked on every callback, so turning the equalizer off or
        // losing the license stops further posts.
        if (!enabled || !LicenseManager.isAllowed(svc)) return
        val handler = svc.handler
        val action = svc.keepAliveRetry
        // Removing before posting collapses a burst of configuration changes into a single run 350
        // ms after the last one.
        handler.removeCallbacks(action)
        handler.postDelayed(action, 350)
    }
}
