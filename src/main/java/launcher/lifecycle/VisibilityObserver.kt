/*
 * Ties a `SavedStateRegistry` to a lifecycle. Registered as an observer, it lets the registry
 * accept saved state only while the owner is started. All events other than start and stop are
 * ignored.
 */
package launcher.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

class VisibilityObserver(@JvmField val host: SavedStateRegistry) : LifecycleEventObserver {

    /**
     * isAllowingSavingState is true between ON_START and ON_STOP; other events leave it unchanged.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            host.isAllowingSavingState = true
        } else if (event == Lifecycle.Event.ON_STOP) {
            host.isAllowingSavingState = false
        }
    }
}
