/*
 * When invoked, calls owner.refreshLater with the stored view; every mode value makes the same
 * call.
 */
package app.launcher.ui

import android.view.View

internal class ViewRefreshAction(
    private val owner: DynamicWallpaperController,
    private val view: View,
    private val mode: Int
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> owner.refreshLater(view)
            else -> owner.refreshLater(view)
        }
    }
}
