/*
 * Renders each list item as a single TextView row of fixed height, and reuses the recycled view
 * when the list passes a TextView.
 */
package app.localmusic

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.boot.setScaledTextSize
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

class LocalMusicListAdapter(
    private val activity: LocalMusicActivity,
    items: List<Any>,
    private val horizontalPadding: Int,
    private val rowHeight: Int,
) : ArrayAdapter<Any>(activity, android.R.layout.simple_list_item_1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Colour, text size, gravity and height are set only on a newly created view; a recycled
        // one keeps them from its creation, so every row looks the same.
        val textView = (convertView as? TextView) ?: TextView(activity).apply {
            setTextColor(ContextCompat.getColor(context, 2131100494))
            setScaledTextSize(this, 16f)
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight)
        }
        // Each item must be a CharSequence or null; any other item type makes this cast throw.
        textView.text = getItem(position) as CharSequence?
        textView.setPadding(horizontalPadding, 0, horizontalPadding, 0)
        return textView
    }
}
