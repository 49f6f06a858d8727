/*
 * Click listener that opens the page's theme picker for its steering wheel key. Both closeCurrent
 * branches do the same thing, so any value gives that result.
 */
package app.launcher.ui

import android.view.View
import app.steeringwheel.SteeringWheelKey

internal class KeyClickListener(private val page: DeskPanelController, private val root: View, private val key: SteeringWheelKey, private val closeCurrent: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (closeCurrent) {
            0 -> {
                page.showThemePicker(root, key)
                return
            }

            else ->  {
                page.showThemePicker(root, key)
                return
            }
        }
    }
}
