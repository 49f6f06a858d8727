/*
 * Holds a result row's icon, title and subtitle views, each looked up once by id when the holder
 * is built, so binding does not search the view again.
 */
package app.launcher.nav

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R
import androidx.recyclerview.widget.RecyclerView

class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val iconView: ImageView = view.findViewById(R.id.ivResIcon)
    val titleView: TextView = view.findViewById(R.id.tvResTitle)
    val subtitleView: TextView = view.findViewById(R.id.tvResSub)
}
