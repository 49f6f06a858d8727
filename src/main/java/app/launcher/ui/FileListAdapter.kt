/*
 * Shows a list of files in a RecyclerView, or a single hint row when the list is empty. setFiles
 * replaces the list and records each file's length and modification time, so a later call with
 * unchanged files skips the rebuild. Binding formats each file's size and date, picks an install
 * or open label, and gives the detail view and the action button their own
 * FileActionClickListener, kind 0 and kind 1.
 */
package app.launcher.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.fileimport.JourneyUiCallback
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileListAdapter(
    val host: MainActivity,
    val listener: JourneyUiCallback,
    val actionListener: ViewRefreshAction2
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val activity: MainActivity get() = host

    companion object {
        /**
         * The pattern uses the default locale read when the companion is first loaded.
         */
        val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

        private const val TYPE_FILE = 0
        private const val TYPE_EMPTY = 1
    }

    var files: List<File> = emptyList()

    private var fileStamps: List<Pair<Long, Long>> = emptyList()

    override fun getItemCount(): Int {
        // An empty list still reports one item, so the hint row from onCreateViewHolder is shown.
        return if (files.isEmpty()) 1 else files.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (files.isEmpty()) TYPE_EMPTY else TYPE_FILE
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        // Only file rows are filled in. Position is a valid index into files because file rows
        // exist only while files is non-empty.
        if (vh is InfoViewHolder) {
            val file = files[position]
            vh.titleView.text = file.name
            val length = file.length()
            // Sizes step by 1024 with one decimal: 1023 bytes gives "1023 B", 1536 gives "1.5 KB".
            // Locale.US keeps the dot as the decimal separator.
            val size =  when {
                length < 1024 -> "$length B"
                length < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", length / 1024.0)
                length < 1024 * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", length / (1024.0 * 1024))
                else -> String.format(Locale.US, "%.1f GB", length / (1024.0 * 1024 * 1024))
            }
            val date = FileListAdapter.DATE_FORMAT.format(Date(file.lastModified()))
            vh.subtitleView.text = "$size · $date"
            val actionBtn = host.getString(
                if (file.extension.equals("apk", ignoreCase = true)) R.string.hub_install_apk else R.string.hub_open_file
            )
            vh.detailView.text = actionBtn
            vh.detailView.setOnClickListener(FileActionClickListener(this@FileListAdapter, file, 0))
            vh.actionButton.setOnClickListener(FileActionClickListener(this@FileListAdapter, file, 1))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (type == TYPE_EMPTY) {
            val view = inflater.inflate(R.layout.item_app_drawer_hint, parent, false)
            HubViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_app_file, parent, false)
            InfoViewHolder(view)
        }
    }

    @JvmName("changeFiles")
    fun setFiles(newFiles: List<File>) {
        // Skips the rebuild when both lists hold the same paths in the same order with the
        // length and lastModified recorded at the last rebuild. Each check reads file metadata from disk.
        if (files.size == newFiles.size && fileStamps.size == files.size && (files.indices).all { files[it].absolutePath == newFiles[it].absolutePath && fileStamps[it].first == newFiles[it].length() && fileStamps[it].second == newFiles[it].lastModified() }) return
        files = newFiles
        // The stamps are read from disk now, and the next setFiles call compares against them.
        fileStamps = newFiles.map { it.length() to it.lastModified() }
        // The skip check gives no per-item difference, so every row is rebound.
        notifyDataSetChanged()
    }
}
