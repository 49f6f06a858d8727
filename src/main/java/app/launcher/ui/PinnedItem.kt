package app.launcher.ui

/**
 * A top-hub tile that can be pinned to the dock. [key] is its visibility pref, which also holds
 * its pin state; [viewId] is the tile view on the desktop.
 */
class PinnedItem(val key: String, val viewId: Int, val labelRes: Int, val iconRes: Int) {
    /** The state being edited in the dock picker, written back under [key]. */
    var enabled = true

    /** The pref key the pin state is stored under. */
    val intentUri: String get() = key

    /** The badge on the item's tile in the dock picker; no item carries one unless set. */
    var badgeText: String? = null

    /** The badge is shown on the tile. */
    var showBadge = false
}
