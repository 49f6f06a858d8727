package app.boot

import android.content.Context
import android.content.pm.ResolveInfo
import app.launcher.ui.AppListHelper

// The app-list overlay's entry callbacks, reached as AppListFunctions members. They stand apart
// from AppListFunctions because they need the overlay and the app-list helper.

/** After an alias was saved, the shown list takes the new label. */
val AppListFunctions.renameCallback: () -> Any?
    get() = OverlayEntryFunctions.renameCallback

/** Keeps launchable entries of a usable package. */
val AppListFunctions.entryFilter: (Any?) -> Any?
    get() = OverlayEntryFunctions.entryFilter

/** Orders the entries by their shown label, case-insensitively, as the app drawer does. */
val AppListFunctions.entrySorter: (Any?) -> Any?
    get() = OverlayEntryFunctions.entrySorter

private object OverlayEntryFunctions {
    val renameCallback: () -> Any? = {
        AppListOverlay.needsRefresh = true
        AppListOverlay.reloadAppList()
    }

    val entryFilter: (Any?) -> Any? = { entry ->
        AppListFunctions.isUsablePackage((entry as? ResolveInfo)?.activityInfo?.packageName)
    }

    val entrySorter: (Any?) -> Any? = { entries -> sortByLabel(AppListOverlay.overlayState.appContext, entries) }
}

/**
 * Orders a loaded entry list by its shown label, case-insensitively; without a [context] or a
 * list of entries it is returned as it is.
 */
fun sortByLabel(context: Context?, entries: Any?): Any? {
    if (context == null) return entries
    val list = (entries as? List<*>)?.filterIsInstance<ResolveInfo>() ?: return entries
    return list.sortedBy { AppListHelper.getLabel(context, it).lowercase() }
}
