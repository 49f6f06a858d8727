/*
 * A Runnable that carries one of three deferred jobs, chosen by mode, which only the public
 * constructors set. Mode 0 refreshes a receive panel, mode 1 forwards a tap event to the
 * instrument cast-center host, and mode 2 applies a theme state. Each constructor stores its own
 * typed payload together with an id and a flag, and run casts the payload back according to mode.
 */
package app.launcher.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import app.boot.ThemeState
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCenterHost

class CastCenterTask private constructor(
    val mode: Int,
    val value: Boolean,
    val id: Int,
    val payload: Any,
) : Runnable {
    constructor(payload: ReceivePanelController, id: Int, value: Boolean) : this(0, value, id, payload)

    constructor(value: Boolean, id: Int, payload: MotionEvent) : this(1, value, id, payload)

    constructor(payload: Context, value: Boolean, id: Int) : this(2, value, id, payload)

    override fun run() {
        val flag = this.value
        val p2 = this.id
        val p3 = this.payload
        when (mode) {
        0 -> {
                val panel = p3 as ReceivePanelController
                // If the activity UI is not active, the panel only resets its request for this id.
                // If the refresh throws, the panel also unchecks its switch and writes failure
                // status text into verity_status, or into the root when that view is absent.
                if ((panel.host as MainActivity).isUiActive()) {
                    try {
                        panel.refreshAfterReceive(p2, flag)
                    } catch (e: Throwable) {
                        panel.resetIfCurrent(p2)
                        panel.setSwitchChecked(false)
                        val root = panel.rootProvider.invoke() as View?
                        if (root != null) {
                            val status = root.findViewById<View>(R.id.verity_status)
                            panel.updateStatusText(status ?: root, false)
                        }
                    }
                } else panel.resetIfCurrent(p2)
        }
        1 -> {
                InstrumentCastCenterHost.injectTapEvent(flag, p2, p3 as MotionEvent)
        }
        else -> {
                val context = p3 as Context
                // Stale tasks are dropped: the id must still equal ThemeState.targetId and ready
                // must be set.
                if (p2 == ThemeState.targetId && ThemeState.ready.get()) {
                    ThemeState.applyState(context, flag)
                }
        }
        }
    }
}
