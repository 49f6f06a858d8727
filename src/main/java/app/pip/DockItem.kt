/*
 * Wraps a card type and its view as a dock entry. Equality and hash combine both, so the same card
 * with another view counts as a different entry.
 */
package app.pip

import app.cards.DesktopCardType
import android.view.View

/**
 * 画中画窗口内的"卡片"项.
 *
 * [card] 为卡片类型, [view] 为该卡片在 PiP 内显示的视图.
 */
class DockItem(
    val card: DesktopCardType,
    view: View,
) : DockEntry() {
    override val view: View = view

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DockItem) return false
        if (card != other.card) return false
        if (view != other.view) return false
        return true
    }

    override fun hashCode(): Int = card.hashCode() * 31 + view.hashCode()

    override fun toString(): String = "Dock(card=$card, view=$view)"
}
