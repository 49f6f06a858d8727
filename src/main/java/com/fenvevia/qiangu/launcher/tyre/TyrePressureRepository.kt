/*
 * Holds one app-wide tyre repository built from TyreChannel and a push accumulator, and forwards
 * start, refresh, UI callback registration, snapshot reads and release to it.
 */
package com.fenvevia.qiangu.launcher.tyre

import android.content.Context
import app.log.LogHelper
import com.fenvevia.qiangu.launcher.vehicle.VehicleDataRepository

internal object TyrePressureRepository {
    private const val TAG = "TyrePressureRepo"
    /**
     * One accumulator shared with the repository for the object's lifetime.
     */
    private val pushAccumulator = TyrePushAccumulator()
    private val repo = VehicleDataRepository(
        TyreChannel,
        pushAccumulator,
    )

    fun ensureStarted(context: Context) = repo.ensureStarted(context)

    fun requestRefresh(context: Context) = repo.requestRefresh(context)

    fun addUiCallback(callback: (TyrePressureSnapshot) -> Unit) = repo.addUiCallback(callback)

    fun removeUiCallback(callback: (TyrePressureSnapshot) -> Unit) = repo.removeUiCallback(callback)

    /**
     * The trailing lambda supplies an empty snapshot, logged as a read failure, whenever the
     * repository calls it.
     */
    fun readSnapshot(context: Context): TyrePressureSnapshot = repo.readSnapshot(context) {
        TyrePressureSnapshot.empty().also { LogHelper.log("readSnapshot failed: ", it.formatLog(), TAG) }
    }

    fun release() {
        repo.release()
    }
}
