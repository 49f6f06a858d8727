/*
 * Pairs a pinned tile with its view as a dock entry. Two entries are equal only when both tile and
 * view are equal, and the hash mixes both.
 */
package app.pip

import app.launcher.ui.PinnedItem
import android.view.View

class HubItem(
    val tile: PinnedItem,
    view: View,
) : DockEntry() {

    override val view: View = view

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is HubItem) {
            return false
        }
        return tile == other.tile && view == other.view
    }

    override fun hashCode(): Int {
        return (tile.hashCode() * 31) + view.hashCode()
    }

    override fun toString(): String {
        return "Hub(tile=$tile, view=$view)"
    }
}
