package app.localmusic

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.R

/**
 * A file row of the settings_item_check layout in the import list's result mode. The badge shares
 * the path line; a layout without a divider gets a detached one, so hiding it changes nothing.
 */
class RowViewHolder2(view: View) : RecyclerView.ViewHolder(view) {
    val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
    val nameText: TextView = view.findViewById(R.id.tv_name)
    val sizeText: TextView = view.findViewById(R.id.tv_size)
    val badgeText: TextView = view.findViewById(R.id.tv_path)
    val checkBox: CheckBox = view.findViewById(R.id.checkbox)
    val divider: View = view.findViewById(R.id.divider) ?: View(view.context)
}
