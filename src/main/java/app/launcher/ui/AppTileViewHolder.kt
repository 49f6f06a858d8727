/*
 * Holds the icon, title and two button views of one app tile, looked up once so an adapter can
 * bind them without searching the layout again.
 */
package app.launcher.ui

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import com.fenvevia.qiangu.launcher.R

class AppTileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val icon: ImageView = itemView.findViewById(R.id.icon)
    val title: TextView = itemView.findViewById(R.id.title)
    val primaryButton: Button = itemView.findViewById(R.id.primaryButton)
    /**
     * Taken from the view with id wallpaperButton.
     */
    val secondaryButton: Button = itemView.findViewById(R.id.wallpaperButton)
}
