/*
 * Handles a choice in a popup list, dismissing the popup first in every case. Kind 0 applies one
 * of the equalizer panel's extra presets by position; any other kind passes the position to a
 * callback.
 */
package app.dock.pip

import android.view.View
import android.widget.AdapterView
import android.widget.ListPopupWindow

class ItemClickListener(val kind: Int, val popup: ListPopupWindow, val payload: Any) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (kind) {
            0 -> {
                val panel = payload as EqualizerPanel
                popup.dismiss()
                // A position beyond morePresets is ignored after the popup closes.
                val preset = EqualizerPanel.morePresets.getOrNull(position) ?: return
                panel.runGated(afterSuppress = true) {
                    applyPreset(panel.activity, preset.levels, preset.key, 1, false)
                }
            }
            else -> {
                val listener = payload as (Int) -> Unit
                popup.dismiss()
                listener.invoke(position)
            }
        }
    }
}
