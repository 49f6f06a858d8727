package app.boot

import android.view.View
import androidx.cardview.widget.CardView

/** Desktop card colouring shared by the appearance settings. */
object PrefsHelper {
    /** Sets [card]'s background colour, through the card API when it is a card view. */
    fun applyCardColor(card: View, color: Int) {
        if (card is CardView) card.setCardBackgroundColor(color) else card.setBackgroundColor(color)
    }
}
