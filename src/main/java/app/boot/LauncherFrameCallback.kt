package app.boot

import android.view.Choreographer
import com.fenvevia.qiangu.launcher.MainActivity

/** Runs [task] on the next frame, unless the activity has dropped this callback meanwhile. */
class LauncherFrameCallback(val activity: MainActivity, val task: Runnable) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        if (activity.frameCallback !== this) return
        activity.frameCallback = null
        task.run()
    }
}
