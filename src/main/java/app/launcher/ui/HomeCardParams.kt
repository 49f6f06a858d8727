package app.launcher.ui

import android.widget.LinearLayout

/**
 * Margins of the home/company navigation card in the card row, applied through
 * DesktopAppearanceController.updateLinearParams: it follows the card before it at [gap] and
 * wraps its content. [kind] 1 is the desktop card row.
 */
class HomeCardParams(
    val controller: DesktopAppearanceController,
    val gap: Int,
    val kind: Int,
) : (LinearLayout.LayoutParams) -> Unit {

    override fun invoke(params: LinearLayout.LayoutParams) {
        params.marginStart = gap
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT
        params.weight = 0f
    }
}
