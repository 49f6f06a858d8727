package app.launcher.ui

import android.view.View

/**
 * A row click in [FileBrowserAdapter]. Kind 0 toggles a selectable file through the adapter's
 * selection handler (which mirrors the check marks back); kind 1 opens a folder by file and name.
 */
class BrowseEntryClickListener(
    private val adapter: FileBrowserAdapter,
    private val entry: BrowseEntry,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val file = entry.file
        if (kind == 0) {
            adapter.itemLongClickHandler(file)
        } else {
            adapter.itemClickHandler(file, entry.displayName ?: file.name)
        }
    }
}
