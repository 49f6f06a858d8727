package app.launcher.task

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ui.AppUtils
import app.launcher.ui.DialogHelper
import app.launcher.ui.RowRole
import app.launcher.ui.StorageBadge
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File

/** Adapter for the current import-picker folder listing. */
class BrowseAdapter(
    val host: MainActivity,
    private val current: GearState?,
    val visibilityCheck: () -> Boolean,
    val onSelect: (File, View) -> Unit,
    private val onOpenFolder: (BrowseEntry) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * FileBrowser.showEntries fills this list. After any change, notifyDataSetChanged must be
     * called before the next bind.
     */
    val entries = ArrayList<BrowseEntry>()

    override fun getItemCount(): Int = entries.size

    /** Inflates a browser row. */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ac, parent, false)
        return FileViewHolder(view)
    }

    /** Binds a browser entry: a folder row, or an audio file row with play + select. */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as FileViewHolder
        val entry = entries[position]
        // Storage roots show their label. Plain folders and files fall back to the file name.
        val displayName = entry.displayName ?: entry.file.name
        vh.nameText.text = displayName
        val file = entry.file
        if (entry.isAudio) {
            DialogHelper.applyRowRole(vh.itemView, RowRole.AUDIO)
            DialogHelper.bindBadge(vh.badgeView, StorageBadge.NONE)
            AppUtils.setIcon(vh.icon, R.drawable.file_mus)
            vh.sizeText.text = DialogHelper.formatSize(file.length())
            // Play / stop: a button plus tapping the row itself.
            fun isPlaying() = CyneTorSound.isPlayingPath(file.absolutePath)
            fun refreshPlayButton() {
                vh.actionButton.setText(if (isPlaying()) R.string.D0 else R.string.C0)
            }
            // Rebinding every row keeps only the playing file labelled as stop. The completion
            // callback rebinds again when playback ends on its own.
            fun togglePlay() {
                if (isPlaying()) CyneTorSound.stopAll()
                else CyneTorSound.playFile(host, file) { notifyDataSetChanged() }
                notifyDataSetChanged()
            }
            refreshPlayButton()
            // Listeners are set again on every bind because holders are recycled across entries.
            vh.actionButton.setOnClickListener { togglePlay() }
            // Select: enabled when selectable, dimmed/disabled when this file
            // is already the imported sound for this entry.
            val alreadyImported =
                if (current != null)
                     // Without a GearState nothing counts as imported, so every audio file stays
                     // selectable.
                     CustomSounds.isImportedFrom(host, current, file) else false
            vh.selectButton.setText(
                if (alreadyImported) R.string.p2 else R.string.z
            )
            vh.selectButton.isEnabled = !alreadyImported
            vh.selectButton.alpha = if (alreadyImported) 0.55f else 1.0f
            vh.selectButton.setOnClickListener {
                // Checked again at click time, because the dialog can be closing while the row is
                // still on screen.
                if (!alreadyImported && visibilityCheck()) onSelect(file, it)
            }
            // A tap on the row itself previews the file in place.
            vh.itemView.setOnClickListener { togglePlay() }
        } else {
            // A folder, or a storage-root row with its badge.
            DialogHelper.applyRowRole(vh.itemView, RowRole.FOLDER)
            DialogHelper.setFolderIcon(vh.icon)
            DialogHelper.bindBadge(vh.badgeView, entry.badge)

            val context = vh.itemView.context

            // The detail text depends only on whether this is a storage-root row, which is the
            // only kind with a display name.
            vh.sizeText.text = DialogHelper.folderDetail(context, entry.displayName != null)

            vh.itemView.setOnClickListener {
                onOpenFolder(entry)
            }
        }
    }

}
