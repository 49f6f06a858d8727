package app.pip

import android.view.View

/** One entry of the PiP dock rail: a desktop card ([DockItem]) or a top-hub tile ([HubItem]). */
sealed class DockEntry {
    abstract val view: View
}
