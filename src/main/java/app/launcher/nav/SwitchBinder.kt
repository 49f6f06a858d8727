package app.launcher.nav

import android.view.View

/**
 * Touch state of the nav-bar item views: [targetIds] are the 29 clickable items (every block but
 * the divider), [boundMarker] tags a view once its click feedback is set up. While the bar is in
 * edit mode an item shows as activated, and the dragged one as selected.
 */
object SwitchBinder {
    @JvmField
    val targetIds: IntArray = NavBarItem.entries.filter { it != NavBarItem.DIVIDER }.map { it.viewId }.toIntArray()

    @JvmField
    val boundMarker = Any()

    @JvmStatic
    fun setEditing(view: View, editing: Boolean) {
        view.isActivated = editing
    }

    @JvmStatic
    fun setDragging(view: View, dragging: Boolean) {
        view.isSelected = dragging
    }

    /** Drops any press left over from the gesture that ended the edit. */
    @JvmStatic
    fun reset(view: View) {
        view.isPressed = false
        view.isSelected = false
        view.jumpDrawablesToCurrentState()
    }
}
