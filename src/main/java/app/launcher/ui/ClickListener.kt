/*
 * Click listener that asks the owning dock cards controller to dismiss its cards, whichever mode
 * it was built with.
 */
package app.launcher.ui

import android.view.View

internal class ClickListener(
    private val owner: DockCardsController,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val mode = mode
        when (mode) {
            0 -> {
                owner.dismissCards()
            }
            else -> {
                owner.dismissCards()
            }
        }
    }
}
