package app.overlay2

import android.os.Handler
import android.os.Looper

/**
 * State of the rest screen ([TimeOverlay]): the overlay instance, whether it is up, and the
 * generation of its scheduled work. While it is up the desktop and the nav bar stay put away.
 */
internal object ReleaseFlags {

    val mainHandler = Handler(Looper.getMainLooper())

    /** The rest-screen overlay, kept between taps so the next tap reuses it. */
    @JvmField var overlay: TimeOverlay? = null

    val timeOverlay: TimeOverlay?
        get() = overlay

    val modeOverlay: TimeOverlay?
        get() = overlay

    /** A start task for the rest screen is queued. */
    @JvmField var scheduled = false

    /** Bumped for every start task; tasks carrying an older count do nothing. */
    @JvmField var scheduleCount = 0

    val generation: Int
        get() = scheduleCount

    /** True while the rest screen runs its clock. */
    @JvmField var active = false

    fun isActive(): Boolean = overlay?.isShowing() == true

    /** The rest screen is up, so other windows keep out of its way. */
    fun isEnabled(): Boolean = isActive()

    /** Another overlay was attached: the rest screen is added again, so it stays on top. */
    fun request() {
        overlay?.takeIf { it.isShowing() }?.relayout()
    }

    /** Redraws the rest screen's texts, e.g. after a language change. */
    fun refresh() {
        overlay?.takeIf { it.isShowing() }?.updateDateTime(java.util.Date())
    }

    fun resetState() {
        overlay = null
        scheduled = false
        active = false
        scheduleCount++
    }
}
