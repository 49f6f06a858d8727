package app.trafficlight

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import app.rentalor.TaskRunnable
import app.tasks.main.ConsumeTouchListener

/** GPS fixes go to the SDK on the worker thread; provider changes restart or pause the countdown. */
class TrafficLocationListener : LocationListener {

    override fun onLocationChanged(location: Location) {
        if (TrafficLightManager.appContext == null || !TrafficLightManager.nativeReady) return
        TrafficLightManager.hasLocation = true
        TrafficLightManager.ensureWorker()
        TrafficLightManager.workerHandler?.post(ConsumeTouchListener(location, true, 5))
        // Starts the sampler and the seed once fixes arrive (kind 11 skips what is queued).
        TrafficLightManager.mainHandler.post(TaskRunnable(TrafficLightManager.generation, 11))
    }

    override fun onProviderEnabled(provider: String) {
        TrafficLightManager.mainHandler.post(TaskRunnable(TrafficLightManager.generation, 12))
    }

    override fun onProviderDisabled(provider: String) {
        TrafficLightManager.cancelPending()
        TrafficLightManager.cancelSeed()
        TrafficLightManager.publishState(DisplayStatus.WAITING_GPS)
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }
}
