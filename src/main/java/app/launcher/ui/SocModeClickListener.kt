/*
 * Switches the SoC panel to mode 1 or 2 depending on kind. The click is ignored while the panel is
 * inactive or already in that mode. A null current counts as a different mode, so the first click
 * on a panel with no settings still applies.
 */
package app.launcher.ui

import android.view.View

class SocModeClickListener(private val socPanel: SocPanel, private val panel: View, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val c = socPanel
                if (c.active && c.current?.mode != 1) {
                    c.applyOptimistic(panel, 1)
                }
            }
            else -> {
                val c = socPanel
                if (c.active && c.current?.mode != 2) {
                    c.applyOptimistic(panel, 2)
                }
            }
        }
    }
}
