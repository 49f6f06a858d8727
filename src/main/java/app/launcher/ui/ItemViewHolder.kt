/*
 * Keeps a list row's icon and title views, looked up once when the holder is created so binding
 * needs no further lookups.
 */
package app.launcher.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.R

class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val icon: ImageView = view.findViewById(R.id.icon)

    val title: TextView = view.findViewById(R.id.text)
}
