package app.launcher.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Shared steps of the file dialogs' list views. */
object UiUtils {
    /** Shows the empty text in place of the list while there is nothing to list. */
    fun updateRecyclerEmptyView(recycler: View, emptyView: View, empty: Boolean) {
        recycler.visibility = if (empty) View.GONE else View.VISIBLE
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
    }

    /** A freshly loaded listing is shown from its top. */
    fun showContentState(recycler: View, emptyView: View) {
        if (recycler.visibility == View.VISIBLE) (recycler as? RecyclerView)?.scrollToPosition(0)
    }
}
