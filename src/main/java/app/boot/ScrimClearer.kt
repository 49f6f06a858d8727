/*
 * Sets the scrim's background to fully transparent and ignores the activity.
 */
package app.boot

import android.view.View
import app.savedstate.HostActivity

object ScrimClearer : (View, HostActivity) -> Unit {
  override fun invoke(scrim: View, act: HostActivity) = run { scrim.setBackgroundColor(0) }
}
