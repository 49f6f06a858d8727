/*
 * Takes weather JSON from a broadcast and parses it into a DesktopWeatherSnapshot. The raw text is
 * stored in shared preferences and the snapshot is submitted to WeatherRepository.
 * registerWeatherReceiver and unregisterWeatherReceiver run under registerLock, switch the
 * manifest receiver and the dynamic receiver together, and share appContext and
 * receiverRegistered. parseWeatherJson reads the current values and hands the forecast array to
 * parseForecastList, which builds each day with parseForecastDay. parseTemperature and optIntValue
 * serve as lenient number readers throughout.
 */
package app.weather

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.dispatch.MathUtils
import app.music.MultiEventReceiver
import com.fenvevia.qiangu.launcher.weather.IcoolmeWeatherReceiver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object IcoolmeWeatherHelper {
    private const val TAG = "IcoolmeWeather"

    /**
     * Set by registerWeatherReceiver. Until it is set, unregisterWeatherReceiver changes nothing
     * on the system.
     */
    var appContext: Context? = null
    /**
     * True while the dynamic receiver is registered. broadcastWeather also reads it to decide
     * whether weather is active.
     */
    val receiverRegistered = AtomicBoolean(false)
    val registerLock = Any()

    /**
     * The weather app's broadcasts are taken while the desktop shows weather: the manifest
     * receiver is switched on and the dynamic receiver registered once.
     */
    fun registerWeatherReceiver(context: Context) {
        synchronized(registerLock) {
            val ctx = context.applicationContext
            appContext = ctx
            // The manifest receiver is enabled on every call, even when the dynamic one is already
            // registered.
            setReceiverEnabled(ctx, true)
            // compareAndSet makes repeated calls register only once. On failure the flag is reset,
            // so a later call can retry.
            if (receiverRegistered.compareAndSet(false, true)) {
                runCatching {
                    ContextCompat.registerReceiver(ctx, weatherReceiver, IntentFilter("com.icoolme.zmweather.WEATHER_DATA"), ContextCompat.RECEIVER_EXPORTED)
                }.onFailure {
                    receiverRegistered.set(false)
                    Log.w(TAG, "register failed: ${it.message}")
                }
            }
        }
    }

    fun unregisterWeatherReceiver() {
        synchronized(registerLock) {
            val ctx = appContext
            if (ctx != null) setReceiverEnabled(ctx, false)
            // getAndSet clears the flag even when no context is stored, so a second call never
            // unregisters twice.
            if (receiverRegistered.getAndSet(false) && ctx != null) {
                runCatching { ctx.unregisterReceiver(weatherReceiver) }
                    .onFailure { Log.w(TAG, "unregister failed: ${it.message}") }
            }
        }
    }

    /**
     * The same instance is passed to both register and unregister, so it must remain this single
     * shared object.
     */
    val weatherReceiver: MultiEventReceiver = MultiEventReceiver(7)

    fun handleWeatherResult(context: Context, jsonText: String) = broadcastWeather(context, jsonText)

    fun broadcastWeather(context: Context, jsonText: String) {
        // Data is dropped when the dynamic receiver is not registered and no repository listener
        // exists.
        if (!receiverRegistered.get() && WeatherRepository.listeners.isEmpty()) {
            Log.d(TAG, "ignore broadcast: weather not active")
            return
        }
        val snapshot = parseWeatherJson(jsonText)
        // A parse failure yields an empty snapshot, which fails this check, so bad JSON is neither
        // stored nor submitted.
        if (!snapshot.hasDisplayableData()) {
            Log.d(TAG, "broadcast json not displayable")
            return
        }
        // The raw text is stored, not the snapshot, and only after it proved displayable. apply
        // writes asynchronously.
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("icoolme_weather_json", jsonText)
            .apply()
        WeatherRepository.submitIncoming(snapshot)
        Log.i(TAG, "broadcast ok city=${snapshot.cityName} temp=${snapshot.temperatureC} text=${snapshot.weatherText}")
    }

    fun parseWeatherJson(jsonText: String): DesktopWeatherSnapshot {
        return runCatching {
            val root = JSONObject(jsonText)
            // Fields may sit under a data object or directly at the root.
            val data = root.optJSONObject("data") ?: root
            val cityName = data.optString("city").takeIf { !it.isNullOrBlank() }
                ?: data.optJSONObject("city")?.optString("name").orEmpty()
            // weaCode may arrive as a numeric string or a number. cnweatherid is the last
            // fallback.
            val weatherId = data.optString("weaCode").toIntOrNull()
                ?: optIntValue("weaCode", data)
                ?: optIntValue("cnweatherid", data)
            val weatherText = data.optString("weathertext").takeIf { !it.isNullOrBlank() }
                ?: data.optString("wea").orEmpty()
            // A text value such as "26℃" is read by parseTemperature. Otherwise an integer
            // temperature at data level, then under condition, is used.
            val currentTemp = parseTemperature(data.optString("curTemp"))
                ?: optIntValue("temperature", data)
                ?: data.optJSONObject("condition")?.let { optIntValue("temperature", it) }
            val nextDays = parseForecastList(data.optJSONArray("forecast"))
            // Min and max come only from the forecast entry at offset 0. Without such an entry
            // they stay null.
            val todayForecast = nextDays.firstOrNull { it.dayOffset == 0 }
            val minTemp = todayForecast?.minTempC
            val maxTemp = todayForecast?.maxTempC
            DesktopWeatherSnapshot(
                cityName = cityName,
                weatherText = weatherText,
                temperatureC = currentTemp,
                minTempC = minTemp,
                maxTempC = maxTemp,
                weatherId = weatherId,
                skyStyle = WeatherCondition.mapWeatherToCondition(
                    weatherText,
                    weatherId,
                    Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                ),
                alertText = AlarmParser.extractAlarmText(data),
                nextDays = nextDays
            )
        }.getOrElse { error ->
            Log.w(TAG, "parse failed: ${error.message}")
            // Any exception, including malformed JSON, yields an empty snapshot.
            DesktopWeatherSnapshot()
        }
    }

    fun parseForecastList(forecastArray: JSONArray?): List<DesktopWeatherDayItem> {
        // A null or empty array gives an empty list.
        if (forecastArray == null || forecastArray.length() == 0) return emptyList()
        // All offsets are measured from this day start.
        val now = MathUtils.todayStartMs()
        val map = LinkedHashMap<Int, DesktopWeatherDayItem>()
        // Set once any entry has a date MathUtils.parseDateMs accepts. When set, the text-matching
        // path below is skipped.
        var hasDateSeries = false

        for (i in 0 until forecastArray.length()) {
            val obj = forecastArray.optJSONObject(i) ?: continue
            val dateAnyStr = obj.optString("date")
            val parsedMs = MathUtils.parseDateMs(dateAnyStr) ?: continue
            hasDateSeries = true
            val dayStart = MathUtils.startOfDayMs(parsedMs)
            // Rounding tolerates days of 23 or 25 hours. A day start 172800000 ms ahead gives 2.
            val daysUntil = Math.round((dayStart - now).toDouble() / 86_400_000L).toInt()
            // Only today through five days ahead are kept. Past and later dates are dropped.
            if (daysUntil !in 0..5) continue
            // When two entries fall on the same day, the first one wins.
            if (!map.containsKey(daysUntil)) {
                map[daysUntil] = parseForecastDay(obj, daysUntil, dayStart)
            }
        }

        if (hasDateSeries) {
            // Days are ordered by offset and gaps are skipped. After a missing day, later items
            // move forward in the list but keep their own dayOffset.
            return (0..5).mapNotNull { map[it] }
        }

        // No parseable dates: start at the entry whose date text matches today
        val today = Date()
        // Today is formatted in several styles so that a date field in any of these forms can
        // match.
        val patterns = listOf("yyyy-MM-dd", "yyyy/MM/dd", "MM-dd", "M月d日")
        val snippets = patterns.mapNotNull { pattern ->
            runCatching { SimpleDateFormat(pattern, Locale.CHINA).format(today) }.getOrNull()
        }
        var startIndex = -1
        for (i in 0 until forecastArray.length()) {
            val dateStr = forecastArray.optJSONObject(i)?.optString("date").orEmpty()
            if (dateStr.isBlank()) continue
            // A match means today's formatted text occurs in the field. Alternatively, the field
            // has at least four characters, contains a dash, slash or 月, and occurs inside today's
            // text.
            val matched = snippets.any { snippet ->
                dateStr.contains(snippet) ||
                    (dateStr.length >= 4 &&
                        (dateStr.contains("-") || dateStr.contains("/") || dateStr.contains("月")) &&
                        snippet.contains(dateStr))
            }
            if (matched) {
                startIndex = i
                break
            }
        }
        // With no match, the first entry is treated as today.
        if (startIndex < 0) startIndex = 0
        for (i in startIndex until forecastArray.length()) {
            val daysIdx = i - startIndex
            if (daysIdx > 5) break
            val obj = forecastArray.optJSONObject(i) ?: continue
            // Day starts are built as whole-day steps from now. For example, the second entry
            // after the match gets now plus 172800000 ms.
            val dayStart = now + daysIdx * 86_400_000L
            // Entries are placed by position after the match, with at most six (offsets 0 to 5). A
            // null element still uses up its offset.
            map[daysIdx] = parseForecastDay(obj, daysIdx, dayStart)
        }
        return (0..5).mapNotNull { map[it] }
    }

    fun parseForecastDay(
        obj: JSONObject,
        dayOffset: Int,
        dayStartMs: Long
    ): DesktopWeatherDayItem {
        // Each value tries its text field for a leading integer first, then integer readings of
        // the alternate keys.
        val maxTemp = parseTemperature(obj.optString("highTemp"))
            ?: optIntValue("highTemp", obj)
            ?: optIntValue("maxtemp", obj)
        val minTemp = parseTemperature(obj.optString("lowTemp"))
            ?: optIntValue("lowTemp", obj)
            ?: optIntValue("mintemp", obj)
        val weatherId = obj.optString("weaCode").toIntOrNull()
            ?: optIntValue("weaCode", obj)
            ?: optIntValue("cnweatherid", obj)
            ?: optIntValue("weatherid", obj)
        val weatherText = obj.optString("weathertext").takeIf { !it.isNullOrBlank() }
            ?: obj.optString("wea").orEmpty()
        return DesktopWeatherDayItem(
            dayOffset = dayOffset,
            dayStartMs = dayStartMs,
            maxTempC = maxTemp,
            minTempC = minTemp,
            weatherId = weatherId,
            weatherText = weatherText,
            skyStyle = WeatherCondition.mapWeatherToCondition(weatherText, weatherId, 12)
        )
    }

    fun parseTemperature(raw: String?): Int? {
        if (raw.isNullOrBlank()) return null
        // Takes the first signed integer in the text. For example, "-3~5" gives -3 and "abc" gives
        // null.
        val matcher = Regex("-?\\d+").find(raw) ?: return null
        return matcher.value.toIntOrNull()
    }

    fun optIntValue(key: String, json: JSONObject): Int? {
        // Missing and JSON-null keys give null. Otherwise getInt is tried first and then the
        // string form, and a value that reads as neither gives null.
        if (!json.has(key) || json.isNull(key)) return null
        return runCatching { json.getInt(key) }.getOrNull() ?: json.optString(key).toIntOrNull()
    }

    fun setReceiverEnabled(context: Context, enabled: Boolean) {
        // Targets the manifest-declared IcoolmeWeatherReceiver. DONT_KILL_APP keeps the running
        // process alive during the change, and failures are only logged.
        val cn = ComponentName(context, IcoolmeWeatherReceiver::class.java)
        val state = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        runCatching {
            context.packageManager.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP)
        }.onFailure { Log.w(TAG, "setManifestReceiverEnabled($enabled) failed: ${it.message}") }
    }
}
