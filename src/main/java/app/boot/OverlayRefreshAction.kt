/*
 * Opens the air conditioner from a chosen view of the owner: kind 0 uses the left temperature, 1
 * the right, 2 the wind icon, others the expand view.
 */
package app.boot

class OverlayRefreshAction(private val owner: NavBarAcView, private val kind: Int) : () -> Any? {
  override fun invoke(): Any? {
    return when (kind) {
      0 -> { NavBarAcView.openAirConditioner(owner, owner.leftTempText)
      Unit
      }
      1 -> { NavBarAcView.openAirConditioner(owner, owner.rightTempText)
      Unit
      }
      2 -> { NavBarAcView.openAirConditioner(owner, owner.windIcon)
      Unit
      }
      else -> { NavBarAcView.openAirConditioner(owner, owner.expandView)
      Unit
      }
    }
  }
}
