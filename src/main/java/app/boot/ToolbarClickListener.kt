/*
 * Turns a click into one climate action picked by kind and passes it to the owner's
 * runWhenConnected instead of running it directly. Most kinds reuse shared action objects, while
 * the rest create a new OverlayRefreshAction on each click.
 */
package app.boot

import android.view.View

class ToolbarClickListener(private val owner: NavBarAcView, private val kind: Int) : View.OnClickListener {
  override fun onClick(view: View) {
    when (kind) {
      0 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_20)
      return
      }
      1 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_28)
      return
      }
      // Kinds 2 and 3 open the air conditioner from the wind icon and the expand view.
      2 -> { owner.runWhenConnected(OverlayRefreshAction(owner, 2))
      return
      }
      3 -> { owner.runWhenConnected(OverlayRefreshAction(owner, 3))
      return
      }
      4 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_29)
      return
      }
      5 -> { owner.runWhenConnected(NavBridgeCallback.tempUp)
      return
      }
      6 -> { owner.runWhenConnected(NavBridgeCallback.passengerTempDown)
      return
      }
      7 -> { owner.runWhenConnected(NavBridgeCallback.passengerTempUp)
      return
      }
      8 -> { owner.runWhenConnected(NavBridgeCallback.windDown)
      return
      }
      9 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_21)
      return
      }
      10 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_22)
      return
      }
      11 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_23)
      return
      }
      12 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_24)
      return
      }
      13 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_25)
      return
      }
      14 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_26)
      return
      }
      15 -> { owner.runWhenConnected(NavBarActionLambda.ACTION_27)
      return
      }
      // Kind 16 opens from the left temperature; any kind not listed, negative ones included,
      // falls to the right temperature.
      16 -> { owner.runWhenConnected(OverlayRefreshAction(owner, 0))
      return
      }
      else -> { owner.runWhenConnected(OverlayRefreshAction(owner, 1))
      return
      }
    }
  }
}
