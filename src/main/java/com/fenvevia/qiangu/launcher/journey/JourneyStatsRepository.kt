/*
 * Tracks which Owner values currently want journey stats and runs one shared VehicleDataRepository
 * over JourneyStatsChannel. Wanting adds the owner and starts the repository; unwanting removes it
 * and releases the repository once the set is empty. Every Context is converted to its application
 * context before it is passed down.
 */
package com.fenvevia.qiangu.launcher.journey

import android.content.Context
import com.fenvevia.qiangu.launcher.vehicle.VehicleDataRepository
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Journey stats (trip mileage / elapsed time / fuel / elec).
 *
 * Consumers register through [setWanted]; the underlying repository is released once no
 * [Owner] wants it any more.
 */
internal object JourneyStatsRepository {
  private val repo = VehicleDataRepository(JourneyStatsChannel)
  /**
   * Set semantics make repeated setWanted(true) calls from one owner count once, and the
   * copy-on-write set allows calls from different threads.
   */
  private val owners = CopyOnWriteArraySet<Owner>()

  enum class Owner {
    StatusBar,
    DesktopHub,
    DesktopDock,
  }

  val isActive: Boolean
    get() = repo.isActive()

  fun addUiCallback(callback: (JourneyStatsSnapshot?) -> Unit) = repo.addUiCallback(callback)

  fun removeUiCallback(callback: (JourneyStatsSnapshot?) -> Unit) =
      repo.removeUiCallback(callback)

  fun setWanted(context: Context, owner: Owner, useful: Boolean) {
    if (useful) {
      owners.add(owner)
      ensureStarted(context)
    } else {
      owners.remove(owner)
      // This also runs when the removed owner was never present, so release may be called while
      // the repository is already released.
      if (owners.isEmpty()) repo.release()
    }
  }

  /**
   * Clears every owner at once; a later setWanted(true) starts the repository again.
   */
  fun release() {
    owners.clear()
    repo.release()
  }

  fun ensureStarted(context: Context) {
    repo.ensureStarted(context.applicationContext)
  }

  /**
   * When the repository has no snapshot, this returns JourneyStatsSnapshot.empty() instead of
   * null.
   */
  fun readSnapshot(context: Context): JourneyStatsSnapshot =
      repo.readSnapshot(context.applicationContext) { JourneyStatsSnapshot.empty() }

  fun requestRefresh(context: Context) {
    repo.requestRefresh(context.applicationContext)
  }
}
