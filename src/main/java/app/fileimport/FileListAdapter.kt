/*
 * Feeds a RecyclerView in one of two modes fixed by the constructor, and item count, holder
 * creation and binding all branch on that mode. Mode 0 shows BrowseEntry objects from items,
 * checking the font row whose path equals selectedPath. Mode 1 shows FileRow objects from
 * selectedPath, asking selectionCheck whether each folder is ticked. Both modes inflate the same
 * row layout and hand clicks to listener objects that receive this adapter, the row data and a
 * kind number.
 */
package app.fileimport

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.callback.UnaryCallback
import app.launcher.ui.AppUtils
import app.launcher.ui.BadgeType
import app.launcher.ui.RowRole
import app.launcher.control.ClickDispatcher
import app.launcher.task.ActionClickListener
import app.localmusic.FileRow
import app.localmusic.FolderCallback
import app.localmusic.RowViewHolder2
import androidx.appcompat.widget.TooltipCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.R

class FileListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 0: browse entries held in items; any other mode: folder rows held in selectedPath
    val mode: Int
    /**
     * In mode 1 this holds the FolderCallback passed as items, not the rows shown.
     */
    val items: Any
    /**
     * Mode 0 stores a nullable absolute path here, mode 1 a List of FileRow, so each read casts to
     * the type for the current mode.
     */
    var selectedPath: Any?
    val host: (Any, Any) -> Any
    /**
     * Mode 1 calls this with a row's file, and the result is cast to Boolean when binding.
     */
    val selectionCheck: UnaryCallback

    constructor(host: LauncherBiFunction, selectionCheck: JourneyUiCallback) : super() {
        this.mode = 0
        this.items = ArrayList<BrowseEntry>()
        this.selectionCheck = selectionCheck
        // A null result from host becomes Unit, so the stored function always returns a non-null
        // value.
        this.host = { file, name -> host(file, name) ?: Unit }
        this.selectedPath = null
    }

    /**
     * The argument named items is stored in items, while the displayed rows come from
     * selectedPath.
     */
    constructor(selectionCheck: JourneyUiCallback, host: FolderCallback, items: FolderCallback) : super() {
        this.mode = 1
        this.items = items
        this.selectionCheck = selectionCheck
        this.host = host
        // Starting with an empty list makes getItemCount return 0 until rows are assigned.
        this.selectedPath = emptyList<Any>()
    }

    override fun getItemCount(): Int {
        return when (mode) {
            0 -> (items as ArrayList<*>).size
            else -> (selectedPath as List<*>).size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            0 -> {
                val vh = holder as FontEntryViewHolder
                val entry = (items as ArrayList<*>).get(position) as BrowseEntry
                val file = entry.file
                val displayName = entry.displayName
                // The display name goes into sizeText, and the file's own name is used when
                // displayName is null.
                vh.sizeText.text = if (displayName != null) displayName else file.name

                val tile = vh.itemView
                val thumb = vh.thumbnail
                val name = vh.nameText
                val sub = vh.pathText
                // Font entries get a working check box, and other entries are shown as folders
                // without one.
                if (entry.isFont) {
                    AppUtils.applyRowRole(tile, RowRole.CHECK)
                    AppUtils.setBadge(name, BadgeType.NONE)
                    AppUtils.setIcon(thumb, R.drawable.ic_localmusic_row_bg)
                    sub.text = AppUtils.formatSize(file.length())
                    val check = vh.checkBox
                    check.visibility = View.VISIBLE
                    check.isClickable = true
                    check.isFocusable = true
                    // Only the row whose absolute path equals selectedPath exactly is checked, so
                    // at most one font row is ticked, and none when selectedPath is null.
                    check.isChecked = (selectedPath as String?) == file.absolutePath
                    // The last argument tells the listener which control was pressed: 0 for the
                    // check box, 1 for a font tile, 2 for a folder tile.
                    check.setOnClickListener(BrowseEntryClickListener(this, entry, 0))
                    tile.setOnClickListener(BrowseEntryClickListener(this, entry, 1))
                } else {
                    AppUtils.applyRowRole(tile, RowRole.FOLDER)
                    // Holders are reused, so a folder row must clear and hide a check box that an
                    // earlier font row may have set up.
                    vh.checkBox.setOnClickListener(null as View.OnClickListener?)
                    vh.checkBox.visibility = View.GONE
                    AppUtils.setDefaultIcon(thumb)
                    AppUtils.setBadge(name, entry.badge)
                    // The summary depends only on whether the entry has a display name.
                    sub.text = AppUtils.folderSummary(tile.context, entry.displayName != null)
                    tile.setOnClickListener(BrowseEntryClickListener(this, entry, 2))
                }
            }
            else -> {
                val vh = holder as RowViewHolder2
                val row = (selectedPath as List<*>).get(position) as FileRow
                vh.nameText.text = row.displayName
                AppUtils.setBadge(vh.badgeText, row.badge)
                val thumb = vh.thumbnail
                val sub = vh.sizeText
                val check = vh.checkBox
                val divider = vh.divider
                val tile = vh.itemView
                // The shared layout may contain a halo view; it stays hidden in this list.
                tile.findViewById<View?>(R.id.focus_halo)?.visibility = View.GONE

                // Dispatch uses the role's ordinal, and any ordinal other than 0 to 2 binds only
                // the name and badge.
                when (row.role.ordinal) {
                    0 -> {
                        val file = row.file
                        // A folder row without a file is made inert, and the early return leaves
                        // the thumbnail, summary and alpha as they were.
                        if (file == null) {
                            check.visibility = View.GONE
                            divider.visibility = View.GONE
                            check.setOnClickListener(null as View.OnClickListener?)
                            tile.setOnClickListener(null as View.OnClickListener?)
                            tile.setClickable(false)
                            return
                        }
                        AppUtils.setDefaultIcon(thumb)
                        sub.text = AppUtils.folderSummary(tile.context, row.flag)
                        check.visibility = View.VISIBLE
                        divider.visibility = View.VISIBLE
                        TooltipCompat.setTooltipText(check, null)
                        check.isClickable = true
                        check.isFocusable = true
                        // selectionCheck must return a Boolean, or this cast throws.
                        check.isChecked = selectionCheck.invoke(file) as Boolean
                        // The check box routes through ClickDispatcher with kind 3, and the tile
                        // routes through ActionClickListener with kind 5, both carrying the file.
                        check.setOnClickListener(ClickDispatcher(this, 3, file))
                        tile.setClickable(true)
                        tile.setOnClickListener(ActionClickListener(this, file, row, 5))
                        // Full opacity is restored here because the two other roles dim the tile
                        // and holders are recycled between roles.
                        tile.alpha = 1.0f
                    }
                    1 -> {
                        AppUtils.setIcon(thumb, R.drawable.localmusic_icons_system)
                        val size = row.size
                        // A negative size means the size is not known yet, so for example -1 shows
                        // the loading text instead of a formatted size.
                        sub.text = if (size >= 0) AppUtils.formatSize(size) else tile.context.getString(R.string.localmusic_parent_dir_loading)
                        TooltipCompat.setTooltipText(check, null)
                        check.setOnClickListener(null as View.OnClickListener?)
                        check.visibility = View.GONE
                        divider.visibility = View.GONE
                        tile.setOnClickListener(null as View.OnClickListener?)
                        tile.setClickable(false)
                        tile.alpha = 0.92f
                    }
                    2 -> {
                        AppUtils.setIcon(thumb, R.drawable.localmusic_icons_system)
                        sub.text = tile.context.getString(R.string.localmusic_parent_dir_empty)
                        TooltipCompat.setTooltipText(check, null)
                        check.setOnClickListener(null as View.OnClickListener?)
                        check.visibility = View.GONE
                        divider.visibility = View.GONE
                        tile.setOnClickListener(null as View.OnClickListener?)
                        tile.setClickable(false)
                        tile.alpha = 0.85f
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (mode) {
            // Both modes inflate settings_item_check, and only the holder class that wraps it
            // differs.
            0 -> FontEntryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.settings_item_check, parent, false))
            else -> RowViewHolder2(LayoutInflater.from(parent.context).inflate(R.layout.settings_item_check, parent, false))
        }
    }
}
