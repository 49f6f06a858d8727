package app.boot

import com.fenvevia.qiangu.launcher.MainActivity
import java.lang.ref.WeakReference

/** The live desktop activity, and whether permission prompts over it are held back. */
object ActivityTracker {
    val activityRef: WeakReference<MainActivity>?
        get() = mainActivityRef

    /** Set while another flow owns the screen, so the desktop's own prompts wait. */
    @JvmField @Volatile var promptBlocked = false
}
