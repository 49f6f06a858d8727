/*
 * Lists preset names, marks the one equal to the current selection, and passes button taps on with
 * the preset name. The selection is read on every bind, so the caller must rebind after it changes
 * or after items is replaced.
 */
package app.dock.pip

import com.fenvevia.qiangu.launcher.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

// 预设列表适配器：可替换的字符串数据 + 当前选中项提供者 + 按钮点击回调
class PresetAdapter(
    var items: List<String>,
    private val selectedSupplier: () -> String?,
    val onItemClick: (String) -> Unit
) : RecyclerView.Adapter<PresetViewHolder>() {

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        val preset = items[position]
        holder.titleView.text = preset
        val selected = selectedSupplier()
        if (selected == preset) {
            holder.statusView.visibility = View.VISIBLE
            holder.statusView.setText(R.string.settings_current_entry)
        } else {
            holder.statusView.visibility = View.GONE
        }
        // The listener captures the preset name rather than the position.
        holder.actionButton.setOnClickListener {
            onItemClick(preset)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_theme_option, parent, false)
        return PresetViewHolder(view)
    }
}
