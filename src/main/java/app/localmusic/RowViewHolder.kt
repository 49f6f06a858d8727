package app.localmusic

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.R

/** A group row (artist, album, folder) in the item_local_music_track layout. */
class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.title)
    val subtitleView: TextView = view.findViewById(R.id.subtitle)
    val actionView: TextView = view.findViewById(R.id.liked)
}
