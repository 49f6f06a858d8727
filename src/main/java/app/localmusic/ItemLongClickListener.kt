/*
 * Passes a row's long click to the adapter's onItemLongClick along with the row's current binding
 * position.
 */
package app.localmusic

import android.view.View

class ItemLongClickListener(
    val holder: TrackViewHolder,
    val owner: TrackListAdapter,
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val position = holder.bindingAdapterPosition
        val listener = owner.onItemLongClick
        if (position >= 0 && listener != null) listener.invoke(position)
        // The click counts as handled whenever a listener is set, even when a negative position
        // skipped the call.
        return listener != null
    }
}
