/*
 * Binds RenderRow items into the track-row layout, using its liked view as the action label.
 * setRows replaces the whole list and redraws every row.
 */
package app.localmusic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.R

/** The rows of the Artists/Albums/Folders tabs; a row click opens the group, the action label (folders) removes a root. */
class RowAdapter(
    @JvmField val onRowClick: (Int) -> Unit,
    @JvmField val onActionClick: ((Int) -> Unit)?,
) : RecyclerView.Adapter<RowViewHolder>() {
    /**
     * Only setRows can replace the list, so each change also triggers a redraw.
     */
    var rows: List<RenderRow> = emptyList()
        private set

    fun setRows(next: List<RenderRow>) {
        rows = next
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_local_music_track, parent, false)
        val holder = RowViewHolder(view)
        // Listeners are attached once per holder, not on each bind; kind 0 is the row, 1 the
        // action label.
        view.setOnClickListener(ViewHolderClickListener(holder, this, 0))
        holder.actionView.setOnClickListener(ViewHolderClickListener(holder, this, 1))
        return holder
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        val row = rows[position]
        // branch is prefixed straight onto the title, with no separator added.
        holder.titleView.text = row.branch + row.title
        holder.subtitleView.text = row.subtitle
        holder.actionView.text = row.actionLabel
        // An empty label hides the action view, so it takes no space.
        holder.actionView.visibility = if (row.actionLabel.isEmpty()) View.GONE else View.VISIBLE
        // The start padding grows 24 px per depth level, e.g. depth 2 gives 48; the other sides
        // keep their padding.
        holder.itemView.setPaddingRelative(row.depth * 24, holder.itemView.paddingTop, holder.itemView.paddingEnd, holder.itemView.paddingBottom)
    }
}
