/*
 * Caches the title, subtitle, detail and action button of one panel info row when the holder is
 * created, so binding a row reuses them instead of searching again.
 */
package app.launcher.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R
import androidx.recyclerview.widget.RecyclerView

class InfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.panel_info_title)
    val subtitleView: TextView = view.findViewById(R.id.panel_info_subtitle)
    val detailView: TextView = view.findViewById(R.id.panel_info_detail)
    val actionButton: Button = view.findViewById(R.id.panel_info_action)
}
