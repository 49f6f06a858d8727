/*
 * Runs the climate warm-up for the overlay. It sets up the edge controller and core bar, then, for
 * the first visible climate item, starts the AC bridge, resyncs or refreshes its state, resumes
 * the nav bar controller and logs the elapsed time; otherwise it logs a skip.
 */
package app.boot

import android.util.Log
import app.launcher.ActivityLauncher
import app.launcher.nav.NavBarItem
import app.util.LauncherUtils

class ClimateWarmTask(private val kind: Int, private val owner: NavBarOverlay, private val elapsedMs: Long) : Runnable {
  private val reason: String = "vehicle-core-ready"
  override fun run() {
    // A task whose kind differs from the owner's current warm generation exits at once, so only
    // the latest one does any work.
    if (kind != owner.warmGeneration) return
    if (owner.rootView == null) return
    owner.setupEdgeController()
    owner.syncCoreBarVisibility()
    for (item in NavBarItem.entries) {
      val ordinal = item.ordinal
      // only climate blocks are considered
      if (ordinal != 4 && ordinal != 5 && ordinal != 6 && ordinal != 7 && ordinal != 8 && ordinal != 9 && ordinal != 10 && ordinal != 11 && ordinal != 15 && ordinal != 16) continue
      if (ActivityLauncher.isItemVisible(owner.context, item)) {
          val navBar = owner.navBarController
        if (navBar != null) navBar.onConnectionChanged()
          val bridge = NavBarAcBridge
        bridge.startEngine(owner.context)
        if (NavBarAcBridge.isConnected() && NavBarAcBridge.acDataReady) NavBarAcBridge.resyncCachedState()
        else bridge.refreshIfConnected()
          val navBar1 = owner.navBarController
        if (navBar1 != null) navBar1.onResume()
        if (NavBarAcBridge.isConnected()) NavBarAcBridge.resyncCachedState()
        Log.i("LauncherBarOverlay", "climate warm@" + elapsedMs + "ms connected=" + NavBarAcBridge.isConnected() + " (" + reason + ")")
        // Only the first visible climate item triggers this work; later items are not checked.
        return
      }
    }
    LauncherUtils.logConcat("climate warm skip: no visible climate blocks (", reason, ")", "LauncherBarOverlay")
  }
}
