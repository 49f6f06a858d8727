/*
 * Looks up the row's icon, name, size, date and checkbox views once, when the holder is built, so
 * the adapter can fill each row without searching its views again.
 */
package app.launcher.ui

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.R

/** A row of the wallpaper file browser (item_browse_row). */
class FileBrowserHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * All five fields are non-null, so a row layout missing any of these ids makes building the
     * holder throw.
     */
    val icon: ImageView = view.findViewById(R.id.icon)
    val title: TextView = view.findViewById(R.id.title)
    val sizeText: TextView = view.findViewById(R.id.tv_size)
    val dateText: TextView = view.findViewById(R.id.rb)
    val checkBox: CheckBox = view.findViewById(R.id.checkbox)
}
