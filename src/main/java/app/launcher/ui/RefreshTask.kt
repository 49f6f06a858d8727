package app.launcher.ui

import app.weather.WeatherRepository
import java.util.Calendar

/**
 * The weather card's refresh: reads the weather provider again, redraws the card and books the
 * next run for the start of the next hour.
 */
class RefreshTask(private val panel: NavBarStyler, private val kind: Int) : Runnable {
    override fun run() {
        panel.refreshPending = false
        panel.pendingRefresh = null
        if (!panel.active || !panel.host.isBindingReady()) return
        synchronized(WeatherRepository) {
            WeatherRepository.reload()
        }
        panel.bindWeather(WeatherRepository.current)
        val now = Calendar.getInstance()
        val nextHour = (now.clone() as Calendar).apply {
            add(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        panel.scheduleRefresh((nextHour.timeInMillis - now.timeInMillis).coerceAtLeast(1_000L))
    }
}
