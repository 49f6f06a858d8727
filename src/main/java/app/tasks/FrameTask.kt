package app.tasks

import android.view.Choreographer
import app.boot.LauncherFrameCallback
import com.fenvevia.qiangu.launcher.MainActivity
import kotlin.jvm.internal.Ref

/**
 * A frame-synced desktop job bound to the activity's frame [generation], selected by [kind]:
 *   - 18: the layout is refreshed on this frame and the next one, so sizes that settle a frame
 *     late are picked up; [frames] counts the frames done and [self] holds this task.
 */
class FrameTask(
    val generation: Int,
    val activity: MainActivity,
    val frames: Ref.IntRef,
    val self: Ref.ObjectRef<Any?>,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (generation != activity.frameGeneration || !activity.isAlive()) return
        activity.updateLayout()
        frames.element++
        val task = self.element as? Runnable
        if (frames.element < FRAME_COUNT && task != null) {
            val callback = LauncherFrameCallback(activity, task)
            activity.frameCallback = callback
            Choreographer.getInstance().postFrameCallback(callback)
        } else if (activity.pendingFrameTask === this) {
            activity.pendingFrameTask = null
        }
    }

    private companion object {
        const val FRAME_COUNT = 2
    }
}
