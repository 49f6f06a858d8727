/*
 * Builds and shows the equalizer panel's preset menus from one click listener. Kind 0 opens a
 * popup of saved custom presets, kind 1 opens a dropdown of extra presets sized to the anchor, and
 * the other kinds forward a fixed preset index to the panel. A custom preset choice runs through
 * the panel's gated run, and an extra preset choice through an item click listener tied to the
 * dropdown.
 */
package app.dock.pip

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import androidx.appcompat.widget.PopupMenu
import app.launcher.task.SwitchTask
import app.dock.pip.ItemClickListener
import androidx.core.content.ContextCompat
import com.fenvevia.qiangu.launcher.R

class MenuClickListener(
    val owner: EqualizerPanel, val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val component = owner
        when (this.kind) {
            0 -> {
                // The clicked view is required as the anchor, and a null view throws here.
                val anchor = v!!
                val context = component.activity
                val customNames = EqualizerEngine.getCustomPresetNames(context)
                val anchored = PopupMenu(context, anchor)
                val menu = anchored.menu
                // Item ids work as follows: 1 saves a custom preset, 2 is the disabled placeholder
                // shown when none exist, 3 opens management, and 100 plus the list index picks a
                // preset.
                menu.add(0, 1, 0, R.string.equalizer_save_custom)
                if (customNames.isEmpty()) {
                    val empty = menu.add(1, 2, 1, R.string.equalizer_custom_presets)
                    empty.isEnabled = false
                } else {
                    for ((index, name) in customNames.withIndex()) {
                        // The active name is read for each item. A blank stored name counts as
                        // none, so no item gets the check mark.
                        val activeName = context.applicationContext
                            .getSharedPreferences("equalizer_trial", Context.MODE_PRIVATE)
                            .getString("active_custom", null)
                            ?.takeUnless { it.isBlank() }
                        menu.add(1, 100 + index, index + 1, if (activeName == name) "\u2713 $name" else name)
                    }
                    menu.add(2, 3, customNames.size + 2, R.string.equalizer_manage_custom)
                }
                // A custom preset item applies that preset by name (SwitchTask kind 7).
                anchored.setOnMenuItemClickListener { item ->
                    val name = customNames.getOrNull(item.itemId - 100)
                    if (name != null) component.runGated(true) { SwitchTask(component, 7, name).invoke() }
                    name != null
                }
                anchored.show()
            }
            1 -> {
                val anchor = v!!
                val options = EqualizerPanel.morePresets.map { component.activity.getString(it.titleRes) }
                val adapter = ArrayAdapter(
                    component.activity, R.layout.item_preset_dropdown, options,
                )
                val dropdown = ListPopupWindow(component.activity)
                dropdown.setAdapter(adapter)
                dropdown.anchorView = anchor
                dropdown.isModal = true
                dropdown.inputMethodMode = ListPopupWindow.INPUT_METHOD_NOT_NEEDED
                dropdown.setBackgroundDrawable(
                    ContextCompat.getDrawable(component.activity, R.drawable.round_dropdown_menu_bg),
                )
                val anchorWidth = anchor.width
                val minimumWidth = component.dp(120)
                // The width matches the anchor but is at least 120 dp.
                dropdown.width = if (anchorWidth < minimumWidth) minimumWidth else anchorWidth
                dropdown.height = ViewGroup.LayoutParams.WRAP_CONTENT
                dropdown.setOnItemClickListener(ItemClickListener(0, dropdown, component))
                val minimumHeight = component.dp(44)
                // The height is estimated at 44 dp per option, and the offset lifts the popup by
                // the anchor height plus that estimate so it opens above the anchor. For example,
                // three options lift it by 132 dp plus the anchor height, and with no options the
                // 44 dp minimum is used.
                val popupHeight = options.size * minimumHeight
                dropdown.verticalOffset = -(anchor.height + if (popupHeight >= minimumHeight) popupHeight else minimumHeight)
                dropdown.horizontalOffset = 0
                dropdown.show()
            }
            // Kind 2 maps to preset index 3, kind 3 to index 4, and any other kind to index 2.
            2 -> {
                owner.onPresetClicked(3)
            }
            3 -> {
                owner.onPresetClicked(4)
            }
            else -> {
                owner.onPresetClicked(2)
            }
        }
    }
}
