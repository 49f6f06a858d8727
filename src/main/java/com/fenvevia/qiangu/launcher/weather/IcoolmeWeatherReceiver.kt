package com.fenvevia.qiangu.launcher.weather

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.music.MultiEventReceiver

/**
 * Manifest receiver for "com.icoolme.zmweather.WEATHER_DATA", enabled and disabled by
 * IcoolmeWeatherHelper; it handles the broadcast like the dynamic weather receiver.
 */
class IcoolmeWeatherReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        MultiEventReceiver(7).onReceive(context, intent)
    }
}
