/*
 * Row click listener for FileBrowserAdapter: kind 0 sends the file to the long-click handler, and
 * other kinds send the file and a label.
 */
package app.launcher.ui

import android.view.View

class EntryClickListener(
    private val owner: FileBrowserAdapter,
    private val entry: BrowseEntry,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(p0: View) {
        when (kind) {
            0 -> owner.itemLongClickHandler.invoke(entry.file)
            else -> {
                val path = entry.file
                // A blank displayName falls back to the file name, and a blank name (such as root
                // "/") falls back to the absolute path.
                val appName = entry.displayName?.takeUnless { it.isBlank() }
                    ?: path.name.ifBlank { path.absolutePath }
                owner.itemClickHandler.invoke(path, appName)
            }
        }
    }
}
