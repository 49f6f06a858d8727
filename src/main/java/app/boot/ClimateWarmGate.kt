/*
 * Acts on the overlay by kind: 0 yields true if the nav bar is visible, else ensureAttached's
 * result; any other kind refreshes the layout and yields Unit.
 */
package app.boot

import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

class ClimateWarmGate(private val owner: NavBarOverlay, private val kind: Int) : () -> Any? {
  override fun invoke(): Any? {
    return when (kind) {
      0 -> {
          val svcClass = LauncherNavBarAccessibilityService.instance
        if (LauncherHelper.isNavBarVisible()) {
          true
        }
        else {
            val attached = owner.ensureAttached()
          attached
        }
      }
      else -> { owner.refreshLayout()
      Unit
      }
    }
  }
}
