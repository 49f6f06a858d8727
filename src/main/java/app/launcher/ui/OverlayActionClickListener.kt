package app.launcher.ui

import android.view.View

/**
 * A click that runs the overlay's action: kind 1 is the scrim of an overlay panel, kind 6 the close
 * button of the overlay shell. A missing action makes the click do nothing.
 */
class OverlayActionClickListener(
    val kind: Int,
    private val action: (() -> Any?)?,
) : View.OnClickListener {

    override fun onClick(view: View) {
        action?.invoke()
    }
}
