/*
 * Refreshes a WeatherPanel. Kind 0 refreshes only while the activity is active and the hour has
 * changed since lastHour; any other kind always refreshes.
 */
package app.launcher.ui

import app.callback.ValueProvider
import java.util.Calendar

public class ClockTickAction(
    private val host: WeatherPanel,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val self = host
                if (self.activity.isActive()) {
                    val cal = Calendar.getInstance()
                    val h: Int = cal.get(Calendar.HOUR_OF_DAY)
                    // Repeated ticks within the same hour cause no refresh.
                    if (h != self.lastHour) {
                        self.refreshNow()
                    }
                }
            }
            else -> {
                host.refreshNow()
            }
        }
    }
}
