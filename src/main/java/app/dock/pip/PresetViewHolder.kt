/*
 * Holds the name, status and action views of one inflated preset row, so binding does not look
 * them up again.
 */
package app.dock.pip

import com.fenvevia.qiangu.launcher.R
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PresetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.tvPresetName)
    val statusView: TextView = view.findViewById(R.id.tvPresetStatus)
    val actionButton: Button = view.findViewById(R.id.btnPresetAction)
}
