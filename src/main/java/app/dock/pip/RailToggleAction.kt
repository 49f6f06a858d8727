package app.dock.pip

import android.content.Context
import app.boot.LanguageManager
import app.cards.DesktopCardType
import app.launcher.ui.PinnedItem

/**
 * The switch of one tile in the PiP rail picker. Kind 23 stores whether a dock card shows in the
 * rail ("pip_rail_card_<key>"), kind 24 whether a top-hub tile does ("pip_rail_hub_<key>"); the
 * rail is then rebuilt through [onChanged].
 */
class RailToggleAction(
    private val context: Context,
    private val item: Any,
    private val onChanged: () -> Any?,
    private val kind: Int,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val key = when (kind) {
            23 -> "pip_rail_card_" + (item as DesktopCardType).key
            else -> "pip_rail_hub_" + (item as PinnedItem).key
        }
        LanguageManager.defaultInstance.prefs(context).edit().putBoolean(key, checked).apply()
        onChanged()
    }
}
