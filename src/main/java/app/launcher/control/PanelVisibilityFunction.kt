/*
 * Returns true only when the subview exists under the given root and is currently visible.
 */
package app.launcher.control

import android.view.View

object PanelVisibilityFunction : (android.view.View) -> Boolean {
    override fun invoke(root: View): Boolean {
        val sub = root.findViewById<View>(2131297231)
        return sub != null && sub.visibility == View.VISIBLE
    }
}
