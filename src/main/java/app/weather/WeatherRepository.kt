/*
 * Keeps one merged weather snapshot built from two sources and hands every result to listeners.
 * One source is JSON read from a content provider; the other is snapshots pushed in through
 * submitIncoming. register counts its callers, keeps the application context, installs a content
 * observer once and queues a load; unregister reverses this when the count falls to zero. Provider
 * loads run on one background thread and parse the JSON into a snapshot with at most six daily
 * forecasts, at day offsets 0..5. The result is then stored under the object's lock and passed to
 * mergeAndNotify, which prefers stored values, lets incoming ones fill the gaps and combines daily
 * items by day start.
 */
package app.weather

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.log.LogHelper
import app.dispatch.MathUtils
import app.weather.WeatherCondition.Companion.mapWeatherToCondition
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object WeatherRepository {

    /**
     * Milliseconds in 24 hours. Offsets are found by dividing a difference of day starts by this
     * and rounding, so a 23- or 25-hour day still gives a whole offset.
     */
    private const val DAY_MS = 86_400_000L

    private val weatherUri: Uri =
        Uri.parse("content://com.fenvevia.weatherdata.utils.WeatherContentProvider/weather")

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so provider loads run one at a time in the order they were queued.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }

    /**
     * Listeners run on whichever thread did the merge: the executor thread for provider loads, or
     * the caller's thread for submitIncoming. Iterating the copy-on-write set uses a fixed view,
     * so a listener can add or remove listeners while it is being notified.
     */
    val listeners = CopyOnWriteArraySet<(DesktopWeatherSnapshot) -> Unit>()
    /**
     * True while a content observer is installed. The compareAndSet calls make sure only one
     * caller installs it and only one caller removes it.
     */
    private val observing = AtomicBoolean(false)
    /**
     * Counts register calls not yet matched by unregister. The observer and receiver are torn down
     * once it drops to zero or below.
     */
    private val counter = AtomicInteger(0)

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var contentObserver: ContentObserver? = null

    /**
     * The last provider result that had displayable data. A load that is empty or fails leaves it
     * as it was.
     */
    @Volatile
    private var storedWeather: DesktopWeatherSnapshot = DesktopWeatherSnapshot()

    @Volatile
    private var incomingWeather: DesktopWeatherSnapshot = DesktopWeatherSnapshot()

    /**
     * Written only inside the lock, by mergeAndNotify.
     */
    @Volatile
    private var publishedWeather: DesktopWeatherSnapshot = DesktopWeatherSnapshot()

    /** The last merged snapshot handed to listeners. */
    val current: DesktopWeatherSnapshot get() = publishedWeather

    /** Queues a fresh provider load (a no-op until a register gave a context). */
    fun reload() {
        executor.execute { loadFromProvider() }
    }

    /**
     * Unlike register, this neither changes the counter nor queues a load. The listener only hears
     * merges started by other calls.
     */
    fun addObserver(listener: (DesktopWeatherSnapshot) -> Unit) {
        listeners.add(listener)
    }

    fun register(context: Context, listener: (DesktopWeatherSnapshot) -> Unit) {
        if (counter.incrementAndGet() <= 0) return
        appContext = context.applicationContext
        listeners.add(listener)
        IcoolmeWeatherHelper.registerWeatherReceiver(context)

        // Only the caller that flips the flag from false to true creates the observer. Passing
        // true for descendants means changes under child URIs of weatherUri also cause a reload.
        if (observing.compareAndSet(false, true)) {
            val observer: ContentObserver = object : ContentObserver(mainHandler) {
                override fun onChange(selfChange: Boolean) {
                    // onChange runs on the main looper through mainHandler, so the query is handed
                    // to the executor instead of running there.
                    executor.execute { loadFromProvider() }
                }
            }
            contentObserver = observer
            try {
                context.applicationContext.contentResolver.registerContentObserver(
                    weatherUri, true, observer
                )
            } catch (t: Throwable) {
                LogHelper.w("registerContentObserver weather failed: ", t.message, "BydWeather")
                contentObserver = null
                // Resetting the flag lets a later register try to install the observer again.
                observing.set(false)
            }
        }

        // Every register queues a load, so a newly added listener gets a fresh snapshot even when
        // the observer was already installed.
        executor.execute { loadFromProvider() }
    }

    fun unregister(
        @Suppress("UNUSED_PARAMETER") context: Context,
        listener: (DesktopWeatherSnapshot) -> Unit,
    ) {
        listeners.remove(listener)
        // The listener is removed on every call, but teardown happens only when this call brings
        // the count to zero or below.
        if (counter.decrementAndGet() > 0) return
        // This must run before appContext is cleared, because unregisterObserver needs the context
        // to remove the observer.
        unregisterObserver()
        IcoolmeWeatherHelper.unregisterWeatherReceiver()
        // With the context gone, loads that are still queued return at once.
        appContext = null
    }

    private fun unregisterObserver() {
        if (!observing.compareAndSet(true, false)) return
        val ctx = appContext
        val observer = contentObserver
        contentObserver = null
        if (ctx != null && observer != null) {
            try {
                ctx.contentResolver.unregisterContentObserver(observer)
            } catch (_: Throwable) {
            }
        }
    }

    private fun loadFromProvider() {
        val ctx = appContext ?: return
        // Any exception from the query or from parsing is logged and becomes an empty snapshot.
        val loaded: DesktopWeatherSnapshot = runCatching {
            ctx.contentResolver.query(weatherUri, null, null, null, null)?.use { cursor ->
                if (cursor.count < 1) return@use DesktopWeatherSnapshot()
                // Uses the "name" column if it exists, and otherwise the first column. A cursor
                // with no columns gives an empty snapshot.
                val columnIndex = cursor.getColumnIndex("name").takeIf { it >= 0 }
                    ?: cursor.columnNames.firstOrNull()?.let { cursor.getColumnIndex(it) }
                    ?: return@use DesktopWeatherSnapshot()
                if (!cursor.moveToFirst()) return@use DesktopWeatherSnapshot()
                // Only the first row is read.
                val raw = cursor.getString(columnIndex)?.trim().orEmpty()
                if (raw.isEmpty()) return@use DesktopWeatherSnapshot()
                parseWeatherJson(raw)
            } ?: DesktopWeatherSnapshot()
        }.getOrElse { t ->
            LogHelper.w("query weather failed: ", t.message, "BydWeather")
            DesktopWeatherSnapshot()
        }

        // This lock is shared with submitIncoming, so writes to the two source snapshots and the
        // merge that follows never interleave. A load that yields nothing still runs the merge,
        // which reapplies today's date to the forecasts.
        synchronized(this) {
            if (loaded.hasDisplayableData()) {
                storedWeather = loaded
            }
            mergeAndNotify()
        }
    }

    fun submitIncoming(snapshot: DesktopWeatherSnapshot) {
        // Snapshots without displayable data are dropped without a merge, so they never overwrite
        // incomingWeather.
        if (!snapshot.hasDisplayableData()) return
        synchronized(this) {
            incomingWeather = snapshot
            mergeAndNotify()
        }
    }

    /**
     * Needs a top-level "data" object, and returns an empty snapshot without one. Each text field
     * falls back through other keys until it finds a value that is not blank.
     */
    private fun parseWeatherJson(raw: String): DesktopWeatherSnapshot {
        val data = JSONObject(raw).optJSONObject("data") ?: return DesktopWeatherSnapshot()
        val city = data.optJSONObject("city")
        val condition = data.optJSONObject("condition")

        val cityName = city?.optString("name").orEmpty()
            .ifBlank { data.optString("cityName").orEmpty() }
        val weatherText = condition?.optString("weathertext").orEmpty().ifBlank {
            data.optString("weatherDesc").orEmpty().ifBlank {
                condition?.optString("desc").orEmpty()
            }
        }
        // readInt accepts either a JSON number or a numeric string, and gives null when the key is
        // missing.
        val temperatureC = condition?.let { readInt("temperature", it) }
        val realFeel = condition?.let { readInt("realfeel", it) }
        val humidity = condition?.let { readInt("humidity", it) }
        val windDirText = condition?.optString("winddirtext").orEmpty()
        val windLevel = condition?.let { readInt("windlevel", it) }
        // cnweatherid is used in preference to weatherid.
        val weatherId = condition?.let { readInt("cnweatherid", it) }
            ?: condition?.let { readInt("weatherid", it) }

        val dailyArray = data.optJSONObject("dailys")?.optJSONArray("dailyweathers")
        val nextDays: List<DesktopWeatherDayItem> = if (dailyArray == null) {
            emptyList()
        } else {
            val todayStart = MathUtils.todayStartMs()
            val byOffset = LinkedHashMap<Int, DesktopWeatherDayItem>()
            var hasDatedItems = false
            for (index in 0 until dailyArray.length()) {
                val item = dailyArray.optJSONObject(index) ?: continue
                // publictime is tried before date. A value of zero or less counts as absent.
                val timestamp = readPositiveLong("publictime", item) ?: readPositiveLong("date", item)
                // For example, 1_700_000_000 is below the limit and becomes 1_700_000_000_000 ms.
                val timeMs = if (timestamp != null) {
                    // Values below 10^10 are taken as seconds
                    if (timestamp < 10_000_000_000L) timestamp * 1000L else timestamp
                } else {
                    val dateText = item.optString("publictimeFmt").orEmpty().trim()
                        .ifBlank { item.optString("dateFmt").orEmpty().trim() }
                        .ifBlank { item.optString("publictime").orEmpty().trim() }
                        .ifBlank { item.optString("date").orEmpty().trim() }
                    // Used only when neither key holds a positive number. A text date is tried
                    // from the formatted keys first.
                    MathUtils.parseDateMs(dateText)
                }
                if (timeMs != null) {
                    val dayStart = MathUtils.startOfDayMs(timeMs)
                    // The day difference is rounded to the nearest whole day. Only offsets 0..5 are
                    // kept, and the first item for each offset wins.
                    val offset = Math.round((dayStart - todayStart).toDouble() / DAY_MS).toInt()
                    // For example, a day start two days after today gives 172,800,000 / 86,400,000
                    // = 2.0, so the offset is 2.
                    if (offset in 0..5 && !byOffset.containsKey(offset)) {
                        byOffset[offset] = parseDailyItem(item, offset, dayStart)
                    }
                    // This is set even when the offset falls outside 0..5. An array whose dates
                    // are all in the past therefore skips the index fallback and yields no days.
                    hasDatedItems = true
                }
            }
            if (!hasDatedItems) {
                // No usable dates: with several entries the first one is taken as yesterday
                for (index in 0 until dailyArray.length()) {
                    val item = dailyArray.optJSONObject(index) ?: continue
                    // Three undated entries map to offsets -1, 0 and 1, and the -1 is dropped. A
                    // single entry becomes today.
                    val offset = if (dailyArray.length() > 1) index - 1 else index
                    if (offset in 0..5 && !byOffset.containsKey(offset)) {
                        byOffset[offset] = parseDailyItem(item, offset, offset * DAY_MS + todayStart)
                    }
                }
            }
            (0..5).mapNotNull { byOffset[it] }
        }

        // Today's minimum and maximum come from the offset-0 forecast, or are null when there is
        // none.
        val today = nextDays.firstOrNull { it.dayOffset == 0 }
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The current sky style uses the current hour, while daily items use hour 12.
        val skyStyle = mapWeatherToCondition(weatherText, weatherId, hour)
        return DesktopWeatherSnapshot(
            cityName,
            weatherText,
            temperatureC,
            today?.minTempC,
            today?.maxTempC,
            realFeel,
            humidity,
            windDirText,
            windLevel,
            weatherId,
            skyStyle,
            AlarmParser.extractAlarmText(data),
            nextDays,
        )
    }

    private fun parseDailyItem(json: JSONObject, dayOffset: Int, dayStartMs: Long): DesktopWeatherDayItem {
        val maxTemp = readInt("maxtemp", json)
        val minTemp = readInt("mintemp", json)
        val conditionDay = json.optJSONObject("conditionDay")
        // Keys on the item itself are checked before those in its conditionDay object, and
        // cnweatherid before weatherid at each level.
        val weatherId = readInt("cnweatherid", json)
            ?: readInt("weatherid", json)
            ?: conditionDay?.let { readInt("cnweatherid", it) }
            ?: conditionDay?.let { readInt("weatherid", it) }
        val weatherText = json.optString("weathertext").orEmpty().ifBlank {
            conditionDay?.optString("weathertext").orEmpty().ifBlank {
                json.optString("weatherDesc").orEmpty().ifBlank {
                    json.optString("desc").orEmpty()
                }
            }
        }
        val skyStyle = mapWeatherToCondition(weatherText, weatherId, 12)
        return DesktopWeatherDayItem(
            dayOffset = dayOffset,
            dayStartMs = dayStartMs,
            maxTempC = maxTemp,
            minTempC = minTemp,
            weatherId = weatherId,
            weatherText = weatherText,
            skyStyle = skyStyle,
        )
    }

    /**
     * If getInt throws, the trimmed string is parsed instead. For example, " 23 " gives 23 and
     * "abc" gives null.
     */
    private fun readInt(key: String, json: JSONObject): Int? {
        if (!json.has(key) || json.isNull(key)) return null
        return runCatching { json.getInt(key) }.getOrNull()
            ?: json.optString(key).trim().toIntOrNull()
    }

    private fun readPositiveLong(key: String, json: JSONObject): Long? {
        if (!json.has(key) || json.isNull(key)) return null
        val value = runCatching { json.getLong(key) }.getOrNull()
            ?: json.optString(key).trim().toLongOrNull()
            ?: return null
        // Zero or negative gives null, so the caller can try its next key.
        return value.takeIf { it > 0L }
    }

    /**
     * Works out each item's offset again, relative to todayStart. It uses the item's dayStartMs,
     * or its stored offset when dayStartMs is zero or less. Forecasts parsed on an earlier day
     * move along: yesterday's offset-1 item becomes offset 0, and its offset-0 item becomes -1 and
     * is dropped.
     */
    private fun normalizeForecasts(
        items: List<DesktopWeatherDayItem>,
        todayStart: Long,
    ): List<DesktopWeatherDayItem> {
        if (items.isEmpty()) return items
        val byOffset = LinkedHashMap<Int, DesktopWeatherDayItem>()
        for (item in items) {
            val dayStart = if (item.dayStartMs > 0L) {
                MathUtils.startOfDayMs(item.dayStartMs)
            } else {
                item.dayOffset * DAY_MS + todayStart
            }
            val offset = Math.round((dayStart - todayStart).toDouble() / DAY_MS).toInt()
            if (offset in 0..5 && !byOffset.containsKey(offset)) {
                byOffset[offset] = item.copy(dayOffset = offset, dayStartMs = dayStart)
            }
        }
        return (0..5).mapNotNull { byOffset[it] }
    }

    /**
     * With no daily items, the minimum and maximum are cleared. Otherwise the days are normalized
     * again and the minimum and maximum are taken from today's item.
     */
    private fun trimForecasts(snapshot: DesktopWeatherSnapshot): DesktopWeatherSnapshot {
        if (snapshot.nextDays.isEmpty()) {
            return if (snapshot.minTempC != null || snapshot.maxTempC != null) {
                snapshot.copy(minTempC = null, maxTempC = null)
            } else snapshot
        }
        val now = MathUtils.todayStartMs()
        val trimmed = normalizeForecasts(snapshot.nextDays, now)
        val today = trimmed.firstOrNull { it.dayOffset == 0 }
        val todayMin = today?.minTempC
        val todayMax = today?.maxTempC
        // Returns the same instance when normalizing changed nothing, compared item by item and
        // field by field.
        if (trimmed == snapshot.nextDays &&
            todayMin == snapshot.minTempC &&
            todayMax == snapshot.maxTempC
        ) {
            return snapshot
        }
        return snapshot.copy(
            minTempC = todayMin,
            maxTempC = todayMax,
            nextDays = trimmed,
        )
    }

    /**
     * Always called while holding the object's lock. If only one side has displayable data, that
     * side is trimmed and published; if neither has, an empty snapshot is published.
     */
    private fun mergeAndNotify() {
        val stored = storedWeather
        val incoming = incomingWeather

        val merged = when {
            !stored.hasDisplayableData() ->
                if (incoming.hasDisplayableData()) trimForecasts(incoming) else DesktopWeatherSnapshot()
            !incoming.hasDisplayableData() -> trimForecasts(stored)
            else -> {
                val refTime = MathUtils.todayStartMs()
                // When one side has no forecasts, the other side's are normalized. Otherwise both
                // go through mergeDailyInto, stored first, so stored values win and incoming ones
                // only fill null fields.
                val nextDays = when {
                    incoming.nextDays.isEmpty() -> normalizeForecasts(stored.nextDays, MathUtils.todayStartMs())
                    stored.nextDays.isEmpty() -> normalizeForecasts(incoming.nextDays, MathUtils.todayStartMs())
                    else -> {
                        val dayStartRef = MathUtils.todayStartMs()
                        val byDayStart = linkedMapOf<Long, DesktopWeatherDayItem>()
                        stored.nextDays.forEach { mergeDailyInto(byDayStart, dayStartRef, item = it) }
                        incoming.nextDays.forEach { mergeDailyInto(byDayStart, dayStartRef, item = it) }
                        normalizeForecasts(byDayStart.values.toList(), dayStartRef)
                    }
                }
                // refDay is the merged item for which daysUntil(refTime) is 0. Without it, the
                // merged minimum and maximum are null.
                val refDay = nextDays.firstOrNull { it.daysUntil(refTime) == 0 }
                // When stored has forecasts but none of them is today, its current values are
                // treated as older. In that case incoming's weather text, temperature and weather
                // id take precedence.
                val preferIncomingToday = stored.nextDays.isNotEmpty() &&
                    stored.nextDays.none { it.daysUntil(refTime) == 0 }

                stored.copy(
                    cityName = if (stored.cityName.isNullOrBlank()) incoming.cityName else stored.cityName,
                    weatherText = if (preferIncomingToday) {
                        incoming.weatherText.ifBlank { stored.weatherText }
                    } else {
                        stored.weatherText.ifBlank { incoming.weatherText }
                    },
                    temperatureC = if (preferIncomingToday) {
                        incoming.temperatureC ?: stored.temperatureC
                    } else {
                        stored.temperatureC ?: incoming.temperatureC
                    },
                    minTempC = refDay?.let { it.minTempC ?: stored.minTempC ?: incoming.minTempC },
                    maxTempC = refDay?.let { it.maxTempC ?: stored.maxTempC ?: incoming.maxTempC },
                    weatherId = if (preferIncomingToday) {
                        incoming.weatherId ?: stored.weatherId
                    } else {
                        stored.weatherId ?: incoming.weatherId
                    },
                    alertText = if (stored.alertText.isNullOrBlank()) incoming.alertText else stored.alertText,
                    nextDays = nextDays,
                ).let { if (it == stored) stored else it }
            }
        }

        // All listeners get the value just published. An exception in one listener is swallowed so
        // the rest still run.
        publishedWeather = merged
        val snapshot = publishedWeather
        listeners.forEach { listener ->
            runCatching { listener(snapshot) }
        }
    }

    /**
     * Items are keyed by the start of their day. The first item for a day supplies its fields, and
     * later items only fill fields that are null or blank.
     */
    private fun mergeDailyInto(
        byDayStart: MutableMap<Long, DesktopWeatherDayItem>,
        nowMs: Long,
        item: DesktopWeatherDayItem,
    ) {
        val dayStart = if (item.dayStartMs > 0L) {
            MathUtils.startOfDayMs(item.dayStartMs)
        } else {
            // An item with no day start is placed dayOffset days after nowMs.
            nowMs + item.dayOffset * DAY_MS
        }
        val existing = byDayStart[dayStart]
        if (existing == null) {
            byDayStart[dayStart] = item.copy(dayStartMs = dayStart)
            return
        }
        val mergedText = existing.weatherText.ifBlank { item.weatherText }
        val mergedWeatherId = existing.weatherId ?: item.weatherId
        // The sky style is computed again, at hour 12, only when the text or the weather id
        // actually changed.
        val mergedSkyStyle = if (
            mergedText == existing.weatherText && mergedWeatherId == existing.weatherId
        ) {
            existing.skyStyle
        } else {
            mapWeatherToCondition(mergedText, mergedWeatherId, 12)
        }
        byDayStart[dayStart] = existing.copy(
            dayStartMs = dayStart,
            maxTempC = existing.maxTempC ?: item.maxTempC,
            minTempC = existing.minTempC ?: item.minTempC,
            weatherId = mergedWeatherId,
            weatherText = mergedText,
            skyStyle = mergedSkyStyle,
        )
    }
}
