/*
 * Keeps the latest weather reading for the status-bar cover and passes each repository update on
 * to its listeners. appContext must be set first, or start and stop do nothing. The registered
 * flag stops the repository listener from being added twice or removed while absent.
 */
package app.statusbar

import android.content.Context
import app.weather.DesktopWeatherSnapshot
import app.weather.WeatherRepository
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The weather beside the status-bar cover's clock. The cover counts its users in [refCount];
 * the first one [start]s following [WeatherRepository], and [listeners] hear every reading.
 */
object WeatherStatus {
    @JvmField @Volatile var appContext: Context? = null
    @JvmField val refCount = AtomicInteger(0)
    @JvmField val listeners = CopyOnWriteArrayList<(DesktopWeatherSnapshot) -> Unit>()

    /**
     * Taken from the repository when the object loads, so getWeatherReading has a value before
     * start.
     */
    @Volatile private var reading: DesktopWeatherSnapshot = WeatherRepository.current
    @Volatile private var registered = false

    /**
     * Stores the reading before notifying, so a listener that calls getWeatherReading sees the new
     * one.
     */
    private val repositoryListener: (DesktopWeatherSnapshot) -> Unit = { snapshot ->
        reading = snapshot
        for (listener in listeners) listener(snapshot)
    }

    fun getWeatherReading(): DesktopWeatherSnapshot = reading

    fun start() {
        val app = appContext ?: return
        if (registered) return
        registered = true
        // Catches up on readings that were missed while unregistered.
        reading = WeatherRepository.current
        WeatherRepository.register(app, repositoryListener)
    }

    fun stop() {
        val app = appContext ?: return
        if (!registered) return
        registered = false
        WeatherRepository.unregister(app, repositoryListener)
    }
}
