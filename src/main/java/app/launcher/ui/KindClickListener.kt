/*
 * Any click shows the unavailable toast for sourceKind, whichever view was clicked.
 */
package app.launcher.ui

import android.content.Context
import android.view.View

class KindClickListener(
    val context: Context,
    val sourceKind: BarType,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        StatusItemBinder.showUnavailableToast(context, sourceKind)
    }
}
