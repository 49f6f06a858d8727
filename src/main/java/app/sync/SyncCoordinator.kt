package app.sync

import android.content.Context
import app.boot.CoreServices

/** Brings what mirrors the vehicle Core and the nav bar in line with their current state. */
object SyncCoordinator {
    fun sync(context: Context) {
        CoreServices.refresh(context)
    }
}
