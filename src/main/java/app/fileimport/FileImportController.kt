package app.fileimport

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.task.FolderStack
import app.launcher.ui.AppDialog
import app.launcher.ui.AppUtils
import app.launcher.ui.FileBrowserAdapter
import app.launcher.ui.UiUtils
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File
import app.launcher.ui.BrowseEntry as RowEntry

/**
 * The file-import dialog: browses the storage roots and their folders, keeps the picked files in
 * [selection] and hands them to [target] when the import button is pressed. The dialog's views are
 * set by whoever builds it (the wallpaper manager).
 */
class FileImportController(val host: MainActivity, val target: (Any?) -> Any?) {

    lateinit var pathView: TextView
    lateinit var emptyView: TextView
    lateinit var importButton: View
    lateinit var recycler: RecyclerView
    lateinit var adapter: FileBrowserAdapter
    var dialog: AppDialog? = null

    /** Bumped on every navigation and close; a listing is shown only if its value still matches. */
    var loadGeneration = 0

    /** The folders walked down from a storage root; empty at the roots. */
    val pathState = FolderStack()

    /** The picked files. */
    var selection: Any? = LinkedHashSet<File>()

    fun isDialogShowing(): Boolean {
        val d = dialog ?: return false
        return d.isOpen() && !d.isClosing
    }

    fun dismissDialog() {
        val d = dialog ?: return
        dialog = null
        loadGeneration++
        d.dismiss()
    }

    /** Mirrors the selection into the rows' check marks; the import button is live only with a pick. */
    fun updateImportButton() {
        val picked = (selection as? Collection<*>)?.filterIsInstance<File>().orEmpty()
        if (::adapter.isInitialized) {
            adapter.selectedPaths.clear()
            picked.forEach { adapter.selectedPaths.add(it.absolutePath) }
            adapter.notifyDataSetChanged()
        }
        if (::importButton.isInitialized) {
            importButton.isEnabled = picked.isNotEmpty()
            importButton.alpha = if (picked.isNotEmpty()) 1f else 0.5f
        }
    }

    /** Lists the readable storage roots. */
    fun loadRoots() {
        if (!isDialogShowing()) return
        loadGeneration++
        pathState.reset()
        pathView.setText(R.string.wallpaper_manage_title)
        val roots = AppUtils.mediaRoots().filter { it.isDirectory && it.canRead() }
            .map { RowEntry(it, false, it.absolutePath) }
        updateAdapter(roots)
        emptyView.setText(R.string.wallpaper_manage_no_file)
        UiUtils.updateRecyclerEmptyView(recycler, emptyView, roots.isEmpty())
        UiUtils.showContentState(recycler, emptyView)
    }

    /** Lists the current folder in the background (TaskRunnable kind 9): sub-folders, then media files. */
    fun refresh() {
        if (!isDialogShowing()) return
        val dir = pathState.cache ?: run {
            loadRoots()
            return
        }
        pathView.text = pathState.extra ?: dir.name.ifBlank { dir.absolutePath }
        updateAdapter(emptyList<File>())
        val generation = ++loadGeneration
        host.backgroundExecutor.execute(TaskRunnable(this, generation, dir, 9))
    }

    /** Shows [entries] (files or browse entries); folders open on tap, files can be picked. */
    fun updateAdapter(entries: List<Any?>) {
        adapter.items.clear()
        for (entry in entries) {
            when (entry) {
                is RowEntry -> adapter.items.add(entry)
                is BrowseEntry -> adapter.items.add(RowEntry(entry.file, entry.isFont, entry.displayName))
                is File -> adapter.items.add(RowEntry(entry, !entry.isDirectory))
            }
        }
        adapter.notifyDataSetChanged()
    }
}
