package app.launcher.ui

import android.widget.LinearLayout
import app.boot.LauncherSystemBars
import kotlin.math.min

/**
 * Margins of a data card slot (kind 1 music, 2 tyre, 3 weather, 4 engine, 0 journey) in the card
 * row: on a compact screen (short side under 900 px) the slot is spaced by [compactGap], otherwise
 * by [sidePadding]. The slot wraps its content.
 */
class CardSlotParams(
    val controller: DesktopAppearanceController,
    val compactGap: Int,
    val sidePadding: Int,
    val kind: Int,
) : (LinearLayout.LayoutParams) -> Unit {

    override fun invoke(params: LinearLayout.LayoutParams) {
        val size = LauncherSystemBars.screenSize(controller.activity)
        val gap = if (min(size.first, size.second) < 900) compactGap else sidePadding
        params.marginStart = gap
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT
        params.weight = 0f
    }
}
