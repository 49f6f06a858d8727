/*
 * Looks up the four child views of a list_item_app row once, when the holder is created, so each
 * bind in AppListAdapter reuses them.
 */
package app.launcher.nav

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R
import androidx.recyclerview.widget.RecyclerView

class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val container: View = view.findViewById(R.id.app_item_container)
    val icon: ImageView = view.findViewById(R.id.app_item_icon)
    val label: TextView = view.findViewById(R.id.app_item_label)
    val actionButton: ImageButton = view.findViewById(R.id.app_action_button)
}
