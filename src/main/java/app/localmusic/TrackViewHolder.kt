/*
 * Caches a track row's four TextViews, each found once by id when the holder is built; detailView
 * and extraView use the duration and liked ids.
 */
package app.localmusic

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R

class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.title)
    val subtitleView: TextView = view.findViewById(R.id.subtitle)
    val detailView: TextView = view.findViewById(R.id.duration)
    val extraView: TextView = view.findViewById(R.id.liked)
}
