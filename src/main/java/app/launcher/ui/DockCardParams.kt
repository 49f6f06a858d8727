package app.launcher.ui

import android.widget.LinearLayout

/**
 * Margins of a fixed desktop card in the card row, applied through
 * DesktopAppearanceController.updateLinearParams: the gap before the card ([startGap]) and the
 * space after it ([endGap]). Kind 1 is the status strip, 2 the work card, 3 the settings card, 4
 * the apps card and 0 the OEM desktop card; all are laid out the same way.
 */
class DockCardParams(
    val startGap: Int,
    val endGap: Int,
    val kind: Int,
) : (LinearLayout.LayoutParams) -> Unit {

    override fun invoke(params: LinearLayout.LayoutParams) {
        params.marginStart = startGap
        params.marginEnd = endGap
        params.weight = 0f
    }
}
