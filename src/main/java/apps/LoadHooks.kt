package apps

import app.boot.AppListFunctions
import app.boot.entryFilter
import app.boot.sortByLabel
import app.launcher.ServiceController
import app.launcher.ui.AcTarget
import app.launcher.ui.AppEntry
import app.launcher.ui.AppListHelper
import app.launcher.ui.AppListSnapshot

/** Entry hooks of the list overlay's app load that [app.launcher.ServiceController] starts. */
object LoadHooks {
    /** Keeps launchable entries of a usable package. */
    val onStart: (Any?) -> Any? = AppListFunctions.entryFilter

    /** Orders the entries by their shown label, case-insensitively. */
    val onItems: (Any?) -> Any? = { entries -> sortByLabel(ServiceController.state.appContext, entries) }

    /** The loaded list becomes the overlay's last apps, and the load is no longer pending. */
    val onDone: (Any?) -> Any? = done@{ loaded ->
        val target = loaded as? AcTarget ?: return@done Unit
        val context = ServiceController.state.appContext ?: return@done Unit
        ServiceController.lastApps = AppListSnapshot(target.apps.map { AppEntry(it, AppListHelper.getLabel(context, it)) })
        ServiceController.pending.set(null)
        Unit
    }
}
