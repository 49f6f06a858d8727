/*
 * Feeds a RecyclerView with file browse rows from items and tracks the selection as a set of
 * absolute paths. Selectable entries bind as checkable rows with a placeholder icon, a background
 * thumbnail job and a status line. All other entries bind as folder rows. Each row's click
 * listener gets the adapter, its entry and a kind: 0 for selectable rows and 1 for folders.
 */
package app.launcher.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.fileimport.JourneyUiCallback
import app.fileimport.LauncherBiFunction
import app.localmusic.LauncherTask2
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

class FileBrowserAdapter(
    val host: MainActivity,
    val itemClickHandler: LauncherBiFunction,
    val itemLongClickHandler: JourneyUiCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items: ArrayList<BrowseEntry> = ArrayList()
    /**
     * Holds the absolute paths of checked rows. The LinkedHashSet ignores duplicates and keeps
     * insertion order.
     */
    val selectedPaths: LinkedHashSet<String> = LinkedHashSet()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_browse_row, parent, false)
        return FileBrowserHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as FileBrowserHolder
        val entry = items[position]
        val file = entry.file
        viewHolder.title.text = entry.displayName ?: file.name
        val secondaryTextView = viewHolder.sizeText
        val badgeView = viewHolder.dateText
        val iconView = viewHolder.icon
        val rowView = viewHolder.itemView

        if (entry.isSelectable) {
            AppUtils.setRowRole(rowView, RowRole.CHECK)
            AppUtils.setBadge(badgeView, BadgeType.NONE)
            val path = file.absolutePath
            val framePadding = iconView.resources.getDimensionPixelSize(R.dimen.journey_manage_frame_icon_padding)
            iconView.scaleType = ImageView.ScaleType.FIT_CENTER
            iconView.setPadding(framePadding, framePadding, framePadding, framePadding)
            iconView.setImageResource(R.drawable.ic_lucide_image)
            // The tag is cleared and then set to this row's path, so a recycled holder's icon
            // carries the path of the entry now bound.
            iconView.tag = null
            iconView.tag = path
            // Thumbnail work is queued only when nothing is cached and the file is not a video.
            // Videos count as ready without any job.
            if (!ThumbnailCache.hasThumbnail(path) && !MediaFileUtils.isVideoFile(file)) {
                host.backgroundExecutor.execute(LauncherTask2(this, path, viewHolder, 12))
            }
            // This is checked after queuing, and a job just handed to the executor may not have
            // finished yet, so the status can still read loading here.
            val hasThumbnail = ThumbnailCache.hasThumbnail(file.absolutePath) || MediaFileUtils.isVideoFile(file)
            val typeLabel = ThumbnailCache.typeLabel(file)
            val thumbStatus = if (hasThumbnail) rowView.context.getString(R.string.file_cleanup_thumb_ready) else rowView.context.getString(R.string.file_cleanup_thumb_loading)
            secondaryTextView.text = rowView.context.getString(R.string.file_cleanup_browse_frame_detail, thumbStatus, typeLabel, AppUtils.formatSize(file.length()))
            val checkbox = viewHolder.checkBox
            // The checkbox takes no clicks or focus itself. Its checked state only mirrors
            // selectedPaths and is read again on every bind.
            checkbox.isClickable = false
            checkbox.isFocusable = false
            checkbox.isChecked = selectedPaths.contains(file.absolutePath)
            rowView.setOnClickListener(BrowseEntryClickListener(this, entry, 0))
        } else {
            AppUtils.setRowRole(rowView, RowRole.FOLDER)
            AppUtils.hideIcon(iconView)
            AppUtils.setBadge(badgeView, entry.badge)
            // The folder label depends only on whether a display name is present.
            secondaryTextView.text = AppUtils.folderLabel(rowView.context, entry.displayName != null)
            rowView.setOnClickListener(BrowseEntryClickListener(this, entry, 1))
        }
    }
}
