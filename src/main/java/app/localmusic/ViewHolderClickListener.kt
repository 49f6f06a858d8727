/*
 * Forwards a row click (caseId 0) or an action click (any other caseId) to the adapter, with the
 * holder's current binding position.
 */
package app.localmusic

import android.view.View

class ViewHolderClickListener(
    private val holder: RowViewHolder,
    private val owner: RowAdapter,
    private val caseId: Int
) : View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        when (caseId) {
            0 -> {
                val adapterPosition = holder.getBindingAdapterPosition()
                // A negative position means the holder is no longer bound, so the click is
                // dropped.
                if (adapterPosition >= 0) owner.onRowClick(adapterPosition)
            }
            else -> {
                val position = holder.getBindingAdapterPosition()
                if (position >= 0) owner.onActionClick?.invoke(position)
            }
        }
    }
}
