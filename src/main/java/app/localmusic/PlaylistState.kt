/*
 * Drives the folder picker dialog over a Browser stack of opened folders. show() and each
 * navigation call reload(), which lists the current folder on a new thread and posts the result
 * through the activity handler as a DeferredAction stamped with the generation it started under.
 * onRowsUpdated copies the adapter's selectedPath rows into items and restores that folder's
 * remembered scroll. Ticked paths stay in selectedFolders while the user moves between folders,
 * and confirm hands them to onConfirm as Files.
 */
package app.localmusic

import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fileimport.FileListAdapter
import app.launcher.ui.AppDialog
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import java.io.File
import java.util.Locale

/**
 * The folder-root picker of the local-music settings: browses the storages, lets the user tick
 * folders and hands the ticked ones to [onConfirm] (LocalMusicAction kind 0 adds them as roots).
 */
class PlaylistState(val activity: LocalMusicActivity, private val onConfirm: (Any?) -> Any?) {

    /** The folders opened so far, the last one shown; empty means the list of storages. */
    inner class Browser {
        val entries = ArrayList<Pair<File, String>>()
        /**
         * ROOT when no folder is open, meaning the storage list.
         */
        val value: File get() = entries.lastOrNull()?.first ?: ROOT
        val title: String? get() = entries.lastOrNull()?.second

        fun open(dir: File, title: String) {
            entries.add(dir to title)
        }

        /**
         * Returns false at the storage list, so SpinTask closes the dialog instead.
         */
        fun back(): Boolean {
            if (entries.isEmpty()) return false
            entries.removeAt(entries.size - 1)
            return true
        }
    }

    /**
     * These must be assigned before show(), refresh() or reload() run; reading an unset one
     * throws.
     */
    lateinit var titleView: TextView
    lateinit var subtitleView: TextView
    lateinit var btnImport: TextView
    lateinit var recycler: RecyclerView
    lateinit var adapter: FileListAdapter
    lateinit var tvEmpty: TextView
    var selectAllView: TextView? = null
    var dialog: AppDialog? = null

    val browser = Browser()
    /**
     * Second names for the same objects: selectedPaths is the live set, not a copy.
     */
    val dirHolder: Browser get() = browser
    /** The rows shown now. */
    val items = ArrayList<FileRow>()
    /**
     * Absolute paths in tick order; ticking a path twice adds nothing.
     */
    val selectedFolders = LinkedHashSet<String>()
    val selectedPaths: MutableSet<String> get() = selectedFolders
    /**
     * Raised by each reload(); a listing carries the value it started with.
     */
    var generation = 0
    val loadGeneration: Int get() = generation
    /**
     * Keyed by folder path, so each folder reopens at its last first-visible row.
     */
    private val scrollPositions = HashMap<String, Int>()

    fun isReady(): Boolean = !activity.isFinishing && !activity.isDestroyed && dialog != null
    fun isShowing(): Boolean = dialog?.isShowing() == true

    fun show() {
        if (!::tvEmpty.isInitialized) {
            tvEmpty = TextView(activity)
            (recycler.parent as? ViewGroup)?.addView(tvEmpty)
        }
        reload(true)
    }

    /** Remembers where the current folder's list was scrolled, for coming back to it. */
    fun saveState() {
        // No-op unless the layout manager is linear; the -1 of an empty list is stored as 0.
        val position = (recycler.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: return
        scrollPositions[browser.value.path] = position.coerceAtLeast(0)
    }

    fun refresh() {
        titleView.text = browser.title ?: activity.getString(R.string.change_loading_storage)
        // The subtitle is blank at the storage list; the title falls back to the loading-storage
        // string.
        subtitleView.text = if (browser.entries.isEmpty()) "" else browser.value.absolutePath
        updateSelection(false)
        adapter.notifyDataSetChanged()
    }

    /** Import is enabled while folders are ticked; select-all while the folder shows any. */
    fun updateSelection(notify: Boolean) {
        btnImport.isEnabled = selectedFolders.isNotEmpty()
        btnImport.alpha = if (selectedFolders.isNotEmpty()) 1f else 0.5f
        // Rows of another role, or without a file, do not enable select-all.
        selectAllView?.isEnabled = items.any { it.role == MediaControlGate.FOLDER && it.file != null }
        if (notify) adapter.notifyDataSetChanged()
    }

    /** Lists the current folder off the main thread; a newer load makes this one's result stale. */
    fun reload(clearVisible: Boolean) {
        // Pre-increment, so the first load gets 1 and every later one a larger number.
        val gen = ++generation
        val dir = browser.value
        // With clearVisible false the old rows stay up until new ones arrive, as in SpinTask's
        // back step after refresh().
        if (clearVisible) {
            items.clear()
            adapter.selectedPath = emptyList<FileRow>()
            adapter.notifyDataSetChanged()
        }
        Thread {
            val listing = try {
                // ROOT lists the storages as folders with no tracks; any throw becomes a null
                // listing, still posted.
                if (dir == ROOT) ContentLayoutListener(storageDirs(), emptyList(), 0) else list(dir)
            } catch (e: Throwable) {
                null
            }
            activity.handler.post(DeferredAction(this, gen, dir, listing, clearVisible))
        }.start()
    }

    fun onLoadFailed(clearVisible: Boolean) {
        items.clear()
        adapter.selectedPath = emptyList<FileRow>()
        adapter.notifyDataSetChanged()
        tvEmpty.setText(R.string.localmusic_more_empty)
        tvEmpty.visibility = android.view.View.VISIBLE
    }

    fun onRowsUpdated() {
        items.clear()
        @Suppress("UNCHECKED_CAST")
        items.addAll(adapter.selectedPath as List<FileRow>)
        refresh()
        // Clamped to the new row count: a saved 30 in a folder now holding 10 rows scrolls to 9;
        // no rows gives 0.
        val position = scrollPositions[browser.value.path] ?: 0
        recycler.scrollToPosition(position.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    }

    /** Ticks every listed folder, or clears the ticks when all are ticked. */
    fun selectAll() {
        val folders = items.filter { it.role == MediaControlGate.FOLDER }.mapNotNull { it.file?.absolutePath }
        // If every listed folder is already ticked, all are unticked; otherwise the missing ones
        // are added. No folders changes nothing.
        if (folders.isNotEmpty() && selectedFolders.containsAll(folders)) selectedFolders.removeAll(folders.toSet())
        else selectedFolders.addAll(folders)
        refresh()
    }

    fun confirm(folders: Collection<String>) {
        // An empty choice leaves the dialog open.
        if (folders.isEmpty()) return
        onConfirm(folders.map { File(it) })
        dialog?.dismiss()
    }

    private fun list(dir: File): ContentLayoutListener {
        // listFiles gives null for an unreadable path, treated as no children.
        val children = dir.listFiles()?.toList().orEmpty()
        // Dot-named folders are skipped, and the sort ignores case.
        val folders = children.filter { it.isDirectory && !it.name.startsWith(".") }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
        val tracks = LocalMusicState.tracksInFolder(dir.absolutePath)
            .filter { it.path?.let { p -> File(p).parentFile?.absolutePath == dir.absolutePath } == true }
        val shown = tracks.take(TRACK_LIMIT)
        // At most TRACK_LIMIT tracks are shown; the third value counts the rest, e.g. 250 found
        // gives 200 shown and 50.
        return ContentLayoutListener(folders, shown, tracks.size - shown.size)
    }

    private fun storageDirs(): List<File> {
        val manager = activity.getSystemService(StorageManager::class.java)
        // StorageVolume.directory needs API 30; with no directories found, the primary external
        // storage is used, and unreadable ones are dropped.
        val dirs = if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manager.storageVolumes.mapNotNull { it.directory }
        } else emptyList()
        return dirs.ifEmpty { listOf(Environment.getExternalStorageDirectory()) }.filter { it.canRead() }
    }

    companion object {
        /**
         * Marker for the storage list, returned by browser.value when no folder is open and
         * checked by reload().
         */
        val ROOT = File("")
        private const val TRACK_LIMIT = 200
    }
}

/** The listing task reaches the picker under this name. */
typealias ErrorSink = PlaylistState
