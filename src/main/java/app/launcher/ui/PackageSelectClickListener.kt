/*
 * Click handler for one card in a package grid: it stores this card's index in the IntRef shared
 * by all cards of the grid and calls HubSettingsPanel.onTimeChanged with it, so the label and the
 * card list are updated from the new selection.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PackageSelectClickListener(
    private val selectedIndex: Ref.IntRef,
    private val index: Int,
    private val packages: List<*>,
    private val label: TextView,
    private val panel: HubSettingsPanel,
    private val cards: ArrayList<View>,
    private val columns: Int,
    private val rows: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        selectedIndex.element = index
        HubSettingsPanel.onTimeChanged(
            packages,
            selectedIndex,
            label,
            panel,
            cards,
            columns,
            rows
        )
    }
}
