package launcher.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import l.s_2

class VisibilityObserver(@JvmField val host: s_2) : LifecycleEventObserver {

    /**
     * e_3 is true between ON_START and ON_STOP; other events leave it unchanged.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            host.e_3 = true
        } else if (event == Lifecycle.Event.ON_STOP) {
            host.e_3 = false
        }
    }
}
