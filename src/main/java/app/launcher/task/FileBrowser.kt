/*
 * Runs a dialog for browsing storage for an audio file and passes the chosen file to onFileChosen.
 * show builds the views, connects a BrowseAdapter and three ButtonClickListeners, and then starts
 * at the storage roots. A folder is listed on host.backgroundExecutor and the result is posted
 * back to the UI thread. requestId rises on every dismiss, reset and new listing, so only the
 * newest listing is applied.
 */
package app.launcher.task

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fileimport.DismissListener
import app.fileimport.LauncherBiFunction
import app.launcher.ui.AppDialog
import app.launcher.ui.DialogHelper
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File

/**
 * Big pop-up dialog for importing custom sound.
 */
class FileBrowser(
    val host: MainActivity,
    private val state: GearState?,
    val onFileChosen: (File) -> Unit
) {

    /** Navigation state: the current folder and its display name. */
    val model = FolderStack()

    private lateinit var tvPath: TextView
    private lateinit var tvEmpty: TextView
    lateinit var recycler: RecyclerView
    private lateinit var adapter: BrowseAdapter
    var dialog: AppDialog? = null
    /**
     * A background result is applied only while it still equals this counter and the dialog is
     * open.
     */
    var requestId = 0

    fun isDialogShowing(): Boolean {
        val d = dialog ?: return false
        // A dialog that is still closing counts as not showing, so late clicks and listings are
        // ignored.
        return d.isOpen() && !d.isClosing
    }

    fun dismiss() {
        val d = dialog ?: return
        // The field is cleared first, so a second call returns at once.
        dialog = null
        requestId++ // drops any listing still in flight
        CyneTorSound.stopAll()
        d.dismiss()
    }

    /**  Replaces adapter listing with entries. */
    fun showEntries(list: List<BrowseEntry>) {
        adapter.entries.apply {
            clear()
            addAll(list)
        }
        adapter.notifyDataSetChanged()
    }

    /** Shows the current folder and lists it in the background; without one, lists the roots. */
    fun showCurrentFolder() {
        // If the model holds no current folder, the storage roots are listed instead.
        val dir = model.cache ?: run {
            loadFolder()
            return
        }

        // The stored display name comes first. Otherwise the folder name is used, or the absolute
        // path when that name is blank, as it is for "/".
        tvPath.text = model.extra ?: dir.name
            .ifBlank { dir.absolutePath }

        // Old rows are cleared before loading starts, so stale entries can't be tapped while the
        // listing runs.
        showEntries(emptyList())

        tvEmpty.setText(R.string.s)
        DialogHelper.setEmptyVisible(recycler, tvEmpty, true)
        DialogHelper.showLoading(recycler, tvEmpty)
        // If folder A and then folder B are opened, A's result carries an id one below requestId
        // and is dropped.
        val id = ++requestId

        try {
            host.backgroundExecutor.execute {
                val entries = DialogHelper.listFolder(host, dir)
                host.runOnUiThread {
                    if (!isDialogShowing() || id != requestId) return@runOnUiThread
                    tvEmpty.visibility = View.GONE
                    recycler.visibility = View.VISIBLE
                    showEntries(entries)
                }
            }
        } catch (e: Throwable) {
            // If handing the work to the executor throws, the error state is shown, but only while
            // this listing is still current.
            if (!isDialogShowing() || id != requestId) return
            tvEmpty.setText(R.string.y)
            DialogHelper.setEmptyVisible(recycler, tvEmpty, true)
            DialogHelper.showError(recycler, tvEmpty)
        }
    }

    /** Opens the file browser. */
    fun show() {
        // A finishing or destroyed activity gets no dialog, and no views are bound.
        if (host.isFinishing || host.isDestroyed) return

        val view = host.layoutInflater.inflate(R.layout.cj, null)
        tvPath = view.findViewById(R.id.pe)
        tvEmpty = view.findViewById(R.id.o5)
        view.findViewById<View>(R.id.ok).visibility = View.GONE
        val cancel = view.findViewById<View>(R.id.m7).also {
            val params = it.layoutParams as? LinearLayout.LayoutParams
            params?.apply {
                width = 0
                weight = 1f
                marginStart = 0
            }
        }

        recycler = view.findViewById(R.id.nq)

        // Select is honoured only while the dialog is showing. Choosing a file dismisses the
        // dialog first, which stops previews and invalidates listings, and then hands the file to
        // the caller.
        adapter = BrowseAdapter(
            host,
            state,
            { isDialogShowing() },
            // A picked file ends the browser and goes to the caller; a folder row opens it.
            { file, _ -> dismiss(); onFileChosen(file) },
            { entry -> LauncherBiFunction(1, this).invoke(entry.file, entry.displayName ?: entry.file.name) }
        )

        recycler.layoutManager = LinearLayoutManager(host)
        recycler.adapter = adapter
        view.findViewById<View>(R.id.op).setOnClickListener(ButtonClickListener(this, 0))
        view.findViewById<View>(R.id.ta).setOnClickListener(ButtonClickListener(this, 1))
        cancel.setOnClickListener(ButtonClickListener(this, 2))

        // When showDialog returns null, show stops here and dialog stays null, so isDialogShowing
        // keeps returning false.
        val created = DialogHelper.showDialog(host,
            host.getString(R.string.a), null, view) ?: return
        dialog = created
        // Closing drops pending listings and stops the preview.
        created.onDismiss = DialogInterface.OnDismissListener {
            requestId++
            CyneTorSound.stopAll()
        }
        created.dismissListener = DismissListener(this, 1, created)

        loadFolder()
    }

    /** Resets navigation and lists the storage roots. */
    fun loadFolder() {
        // This invalidates any folder listing still in flight, so it cannot overwrite the roots
        // shown below.
        requestId++
        CyneTorSound.stopAll()
        model.reset()
        val tops = DialogHelper.listStorageRoots(host)
        if (tops.isEmpty()) {
            tvPath.text = host.getString(R.string.ab)
            tvEmpty.setText(R.string.ab)
            tvEmpty.visibility = View.VISIBLE
            recycler.visibility = View.GONE
            showEntries(emptyList())
            return
        }

        tvPath.text = host.getString(R.string.ae)
        tvEmpty.visibility = View.GONE
        recycler.visibility = View.VISIBLE

        // Roots become folder rows with a label and a badge. Their non-null displayName makes the
        // adapter show root detail text instead of folder detail text.
        showEntries(tops.map { top ->
            BrowseEntry(top.dir, isAudio = false, badge = top.badge, displayName = top.label)
        })
    }

    /** The empty-state text under the list; loaders show their progress and results in it. */
    val emptyText: TextView get() = tvEmpty
}
