/*
 * Checks that IcoolmeWeatherReceiver is enabled only while WeatherRepository has a listener. A
 * weather app broadcast it receives must reach that listener and be stored in launcher_prefs. The
 * test registers to enable the receiver component, sends the broadcast and idles the main looper,
 * then unregisters the last listener, which disables it again.
 */
package com.fenvevia.qiangu.launcher.weather

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.weather.DesktopWeatherSnapshot
import app.weather.WeatherRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IcoolmeWeatherReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun weatherAppBroadcastReachesTheDesktopWeatherWhileItIsShown() {
        val seen = ArrayList<DesktopWeatherSnapshot>()
        val listener: (DesktopWeatherSnapshot) -> Unit = { seen.add(it) }
        val receiver = ComponentName(app, IcoolmeWeatherReceiver::class.java)
        // The desktop's weather view registers with the repository: the weather app's receiver goes on.
        WeatherRepository.register(app, listener)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))
        val json = """{"data":{"city":"Shenzhen","weathertext":"Sunny","curTemp":"23℃"}}"""
        app.sendBroadcast(Intent("com.icoolme.zmweather.WEATHER_DATA").putExtra("WeatherResult", json))
        // Idling the main looper lets Robolectric deliver the broadcast before the assertions run.
        shadowOf(Looper.getMainLooper()).idle()

        // cityName comes from data.city and temperatureC from curTemp, whose "23℃" must parse to
        // 23. The raw JSON is kept unchanged under icoolme_weather_json.
        assertEquals("Shenzhen", seen.last().cityName)
        assertEquals(23, seen.last().temperatureC)
        assertEquals(json, app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getString("icoolme_weather_json", null))

        // The last weather view goes: the receiver is switched off again.
        WeatherRepository.unregister(app, listener)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(receiver))
    }
}
