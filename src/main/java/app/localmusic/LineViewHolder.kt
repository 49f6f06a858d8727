/*
 * Holds the lyric row's text view, found once per created row so that binding skips the lookup.
 */
package app.localmusic

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.R

class LineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.textLyricLine)
}
