/*
 * Supplies a Bundle to a SavedStateRegistry in one of two modes, chosen by the constructor and
 * stored in kind. The registry constructor sets kind 1, starts an empty ordered set of class names
 * and registers itself under COMPONENT_KEY; saveState then copies that set into the bundle under
 * CLASSES_KEY. The activity constructor sets kind 0, and saveState only calls stateOwner() before
 * returning an empty Bundle.
 */
package app.savedstate

import android.os.Bundle
import app.savedstate.HostActivity
import launcher.lifecycle.SavedStateProvider
import savedstate.SavedStateRegistry

// kind 1 keeps the class names to restore, kind 0 serves the host activity
internal class SavedStateRestarter : SavedStateProvider {
    val kind: Int
    val delegate: Any

    constructor(registry: SavedStateRegistry) {
        this.kind = 1
        this.delegate = LinkedHashSet<String>()
        registry.registerSavedStateProvider(COMPONENT_KEY, this)
    }

    constructor(activity: HostActivity) {
        this.kind = 0
        this.delegate = activity
    }

    override fun saveState(): Bundle {
        when (kind) {
            0 -> {
                val bundle = Bundle()
                (delegate as HostComponent).stateOwner()
                return bundle
            }
            else -> {
                val bundle = Bundle()
                val classes = delegate as LinkedHashSet<String>
                bundle.putStringArrayList(CLASSES_KEY, ArrayList(classes))
                return bundle
            }
        }
    }

    private companion object {
        const val COMPONENT_KEY = "androidx.savedstate.Restarter"
        const val CLASSES_KEY = "classes_to_restore"
    }
}
