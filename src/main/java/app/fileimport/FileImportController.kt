package app.fileimport

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.task.FolderStack
import app.launcher.ui.AppDialog
import app.launcher.ui.AppUtils
import app.launcher.ui.FileBrowserAdapter
import app.launcher.ui.StorageBadge
import app.launcher.ui.UiUtils
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File
import app.launcher.ui.BrowseEntry as RowEntry

/**
 * The file-import dialog: browses the storage roots and their folders, keeps the picked files in
 * [selection] and hands them to [target] when the import button is pressed. The dialog's views are
 * set by whoever builds it (the wallpaper manager, the hub's font row).
 */
class FileImportController(val host: MainActivity, val target: (Any?) -> Any?) {

    lateinit var pathView: TextView
    lateinit var emptyView: TextView
    lateinit var importButton: View
    lateinit var recycler: RecyclerView
    /** The wallpaper browser's [FileBrowserAdapter], or the font browser's [FileListAdapter]. */
    lateinit var adapter: RecyclerView.Adapter<*>
    /** The path line's text at the storage roots. */
    var rootsTitle = R.string.wallpaper_manage_title
    var dialog: AppDialog? = null

    /** Bumped on every navigation and close; a listing is shown only if its value still matches. */
    var loadGeneration = 0

    /** The folders walked down from a storage root; empty at the roots. */
    val pathState = FolderStack()

    /** The picked files; the font browser's pick is one path (a String, null for none). */
    var selection: Any? = LinkedHashSet<File>()

    /**
     * Takes the dialog's views from [content] (the dialog_wallpaper_manage layout), lists with
     * [rows], and gives its Up, Home, Import and Close buttons the listeners [buttons] makes for
     * kinds 0 to 3.
     */
    fun bindViews(content: View, rows: RecyclerView.Adapter<*>, buttons: (Int) -> View.OnClickListener) {
        pathView = content.findViewById(R.id.manageWallpaperPath)
        emptyView = content.findViewById(R.id.manageWallpaperEmpty)
        importButton = content.findViewById(R.id.importWallpaperButton)
        recycler = content.findViewById(R.id.manageWallpaperRecycler)
        adapter = rows
        recycler.layoutManager = LinearLayoutManager(host)
        recycler.adapter = rows
        listOf(R.id.wallpaperUpButton, R.id.wallpaperHomeButton, R.id.importWallpaperButton, R.id.closeWallpaperButton)
            .forEachIndexed { kind, id -> content.findViewById<View>(id).setOnClickListener(buttons(kind)) }
    }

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
        val any = picked.isNotEmpty() || selection is String
        if (::adapter.isInitialized) {
            when (val rows = adapter) {
                is FileListAdapter -> rows.selectedPath = selection
                is FileBrowserAdapter -> {
                    rows.selectedPaths.clear()
                    picked.forEach { rows.selectedPaths.add(it.absolutePath) }
                }
            }
            adapter.notifyDataSetChanged()
        }
        if (::importButton.isInitialized) {
            importButton.isEnabled = any
            importButton.alpha = if (any) 1f else 0.5f
        }
    }

    /** Lists the readable storage roots. */
    fun loadRoots() {
        if (!isDialogShowing()) return
        loadGeneration++
        pathState.reset()
        pathView.setText(rootsTitle)
        val roots = AppUtils.mediaRoots().filter { it.isDirectory && it.canRead() }
            .map { RowEntry(it, false, it.absolutePath) }
        updateAdapter(roots)
        emptyView.setText(R.string.wallpaper_manage_no_file)
        UiUtils.updateRecyclerEmptyView(recycler, emptyView, roots.isEmpty())
        UiUtils.showContentState(recycler, emptyView)
    }

    /**
     * Lists the current folder in the background: sub-folders, then media files (TaskRunnable kind
     * 9), or font files in the font browser (kind 0).
     */
    fun refresh() {
        if (!isDialogShowing()) return
        val dir = pathState.cache ?: run {
            loadRoots()
            return
        }
        pathView.text = pathState.extra ?: dir.name.ifBlank { dir.absolutePath }
        updateAdapter(emptyList<File>())
        val generation = ++loadGeneration
        host.backgroundExecutor.execute(TaskRunnable(this, generation, dir, if (adapter is FileListAdapter) 0 else 9))
    }

    /** Shows [entries] (files or browse entries); folders open on tap, files can be picked. */
    fun updateAdapter(entries: List<Any?>) {
        val fonts = adapter as? FileListAdapter
        if (fonts != null) {
            @Suppress("UNCHECKED_CAST")
            val rows = fonts.items as ArrayList<BrowseEntry>
            rows.clear()
            for (entry in entries) {
                when (entry) {
                    is BrowseEntry -> rows.add(entry)
                    is RowEntry -> rows.add(BrowseEntry(StorageBadge.NONE, entry.file, entry.displayName, false))
                }
            }
            fonts.notifyDataSetChanged()
            return
        }
        val adapter = adapter as FileBrowserAdapter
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
