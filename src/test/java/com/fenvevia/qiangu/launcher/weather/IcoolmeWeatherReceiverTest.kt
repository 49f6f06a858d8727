package com.fenvevia.qiangu.launcher.weather

import android.content.Context
import android.content.Intent
import android.os.Looper
import app.weather.DesktopWeatherSnapshot
import app.weather.IcoolmeWeatherHelper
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
    fun weatherAppBroadcastReachesTheDesktopWeather() {
        val seen = ArrayList<DesktopWeatherSnapshot>()
        // The desktop's weather view listens; the helper switches the manifest receiver on.
        WeatherRepository.register(app) { seen.add(it) }
        IcoolmeWeatherHelper.setReceiverEnabled(app, true)
        val json = """{"data":{"city":"Shenzhen","weathertext":"Sunny","curTemp":"23℃"}}"""
        app.sendBroadcast(Intent("com.icoolme.zmweather.WEATHER_DATA").putExtra("WeatherResult", json))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Shenzhen", seen.last().cityName)
        assertEquals(23, seen.last().temperatureC)
        assertEquals(json, app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getString("icoolme_weather_json", null))
    }
}
