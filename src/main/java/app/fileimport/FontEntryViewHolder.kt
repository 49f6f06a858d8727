/*
 * Caches the thumbnail, name, size, path and checkbox views of one font list row, so the
 * RecyclerView adapter can bind each row without looking them up again.
 */
package app.fileimport

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.fenvevia.qiangu.launcher.R

import androidx.recyclerview.widget.RecyclerView

internal class FontEntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
    val nameText: TextView = view.findViewById(R.id.tv_name)
    val sizeText: TextView = view.findViewById(R.id.tv_size)
    val pathText: TextView = view.findViewById(R.id.tv_path)
    val checkBox: CheckBox = view.findViewById(R.id.checkbox)
}
