package app.launcher.task

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.R

/**
 * The path-browser item: icon + badge + name + size + a play button and a
 * select button.
 */
class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The ids must match the row layout that BrowseAdapter inflates. A missing id makes these
     * non-null properties throw when the holder is built.
     */
    val icon: ImageView = view.findViewById(R.id.o)
    val badgeView: TextView = view.findViewById(R.id.rb)
    val nameText: TextView = view.findViewById(R.id.rf)
    val sizeText: TextView = view.findViewById(R.id.rd)
    val actionButton: TextView = view.findViewById(R.id.y)
    val selectButton: TextView = view.findViewById(R.id.f2)
}
