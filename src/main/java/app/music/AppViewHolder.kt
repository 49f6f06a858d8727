/*
 * Holds the icon, label, subtitle and checkbox views of one music picker row, found by id once
 * when the holder is created so that binding does no view lookups.
 */
package app.music

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    @JvmField
    val icon: ImageView

    @JvmField
    val label: TextView

    @JvmField
    val subtitle: TextView
    @JvmField
    val checkBox: CheckBox

    init {
        this.icon = itemView.findViewById<ImageView>(2131296904)
        this.label = itemView.findViewById<TextView>(2131297917)
        this.subtitle = itemView.findViewById<TextView>(2131297918)
        this.checkBox = itemView.findViewById<CheckBox>(2131296653)
    }
}
