package app.cynetor

import android.content.Context
import android.media.AudioManager
import app.boot.BootLaunchAppTask

/**
 * Deferred action. Kind 0 sets [stream] of the captured AudioManager to [index]; any other kind
 * reports whether the captured context is still active with both counters unchanged.
 */
class StreamVolumeAction(
    private val target: Any,
    private val stream: Int,
    private val index: Int,
    private val kind: Int
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        // Flags 0 change the volume without showing the volume panel or playing a sound.
        0 -> (target as AudioManager).setStreamVolume(stream, index, 0)
        else -> BootLaunchAppTask.isActive(target as Context) &&
            stream == BootLaunchAppTask.generation.get() &&
            index == BootLaunchAppTask.attempt.get()
    }
}
