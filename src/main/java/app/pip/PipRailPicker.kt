package app.pip

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.PopupWindow

/**
 * Tiles of the PiP rail picker: one on/off tile per dock card or top-hub tile, laid out in a grid.
 */
object PipRailPicker {

    /** The picker popup that is showing, if any. */
    @JvmStatic var popup: PopupWindow? = null

    /**
     * A tile with [iconRes] above the label [titleRes] (and [badgeText] when [showBadge]); a
     * [disabled] tile (its card is hidden anyway) shows off and cannot be switched.
     */
    fun createToggleTile(
        inflater: LayoutInflater,
        parent: ViewGroup,
        titleRes: Int,
        iconRes: Int?,
        badgeText: String?,
        showBadge: Boolean,
        checked: Boolean,
        disabled: Boolean,
        onToggle: (Boolean) -> Unit,
    ): View {
        val tile = CheckBox(inflater.context)
        val label = parent.context.getString(titleRes)
        tile.text = if (showBadge && !badgeText.isNullOrBlank()) "$label · $badgeText" else label
        if (iconRes != null) tile.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconRes, 0, 0)
        tile.gravity = Gravity.CENTER
        tile.isChecked = checked && !disabled
        tile.isEnabled = !disabled
        tile.setOnCheckedChangeListener { _, isChecked -> onToggle(isChecked) }
        return tile
    }

    /** The cell of tile [index] in a grid of [columns] equal columns. */
    fun gridParams(context: Context, index: Int, columns: Int): GridLayout.LayoutParams {
        val params = GridLayout.LayoutParams(
            GridLayout.spec(index / columns),
            GridLayout.spec(index % columns, 1f),
        )
        params.width = 0
        val margin = (4 * context.resources.displayMetrics.density).toInt()
        params.setMargins(margin, margin, margin, margin)
        return params
    }
}
