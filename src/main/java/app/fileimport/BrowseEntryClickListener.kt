/*
 * Routes a click on a browse row to its adapter: actions 0 and 1 toggle selection of the entry's
 * file, and any other action hands the file and a label to host.
 */
package app.fileimport

import android.view.View

class BrowseEntryClickListener(
        private val adapter: FileListAdapter,
        private val entry: BrowseEntry,
        private val action: Int
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            when (action) {
                0 -> adapter.selectionCheck(entry.file)
                1 -> adapter.selectionCheck(entry.file)
                else -> {
                    val file = entry.file
                    // Falls back from a blank or missing label to the file name, then to the
                    // absolute path, e.g. a blank label with name "a.ttf" gives "a.ttf".
                    val displayName = entry.displayName?.takeIf { it.isNotBlank() }
                        ?: file.name.takeIf { it.isNotBlank() }
                        ?: file.absolutePath
                    adapter.host(file, displayName)
                }
            }
        }
    }
