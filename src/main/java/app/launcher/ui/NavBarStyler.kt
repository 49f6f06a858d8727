/*
 * Drives the launcher's weather card by listening to WeatherRepository and rendering its snapshot:
 * condition gradient and icon, city, text, temperature, today's high and low, an alert, and up to
 * five forecast rows. start() reloads the repository, registers the listener, binds once,
 * schedules a refresh and registers a receiver for time broadcasts; stop() unregisters the
 * listener, cancels any pending refresh and removes the receiver. Refreshes go through
 * scheduleRefresh, which keeps at most one delayed RefreshTask on the activity's main handler,
 * tracked by refreshPending and pendingRefresh. The binding entry points return early while
 * isBindingReady is false, because every view comes from the activity's binding.
 */
package app.launcher.ui

import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import app.boot.LauncherHelper
import app.fileimport.JourneyUiCallback
import app.dispatch.MathUtils
import androidx.core.graphics.ColorUtils
import app.localmusic.MultiActionReceiver
import app.weather.DesktopWeatherDayItem
import app.weather.DesktopWeatherSnapshot
import app.weather.WeatherCondition
import app.weather.WeatherRepository
import com.fenvevia.qiangu.launcher.MainActivity
import java.util.Calendar
import java.util.HashMap

class NavBarStyler(val activity: MainActivity) {
    val host: MainActivity get() = activity

    /** Recolours the weather texts for the current theme. */
    fun applyAppearance() {
        if (activity.isBindingReady()) applyTextColors()
    }

    /** Binds the last snapshot again, so the rows fit a card whose size just changed. */
    fun relayout() {
        bindCachedWeather()
    }


    /**
     * Set by start and cleared by stop; a second start while active only retries registering the
     * time receiver.
     */
    var active = false
    var refreshPending = false
    /**
     * Hour of day (0–23) seen at the last bind or refreshNow; it stays -1 until the first one.
     */
    var lastHour = -1
    /**
     * The five forecast rows are inflated on the first bindWeather and reused afterwards. Row
     * index i shows the day at offset i + 1.
     */
    var dayViews: List<DayHolder> = emptyList()
    /**
     * The delayed RefreshTask currently posted on mainHandler, kept so that cancelRefresh removes
     * exactly that one.
     */
    var pendingRefresh: Runnable? = null

    /**
     * Condition whose gradient and icon are on screen, or null while no condition is shown.
     * bindWeather compares against it so the drawable is rebuilt only when the condition changes.
     */
    var activeCondition: WeatherCondition? = null

    /**
     * Stored once so the same lambda instance goes to register, unregister and the contains check;
     * a fresh lambda on each call would never match.
     */
    val weatherListener: (DesktopWeatherSnapshot) -> Unit = JourneyUiCallback(16, this).let { callback -> { snapshot -> callback(snapshot) } }

    /**
     * Lets stop unregister only after a successful registration, and keeps registerTimeReceiver
     * from registering twice.
     */
    var receiverRegistered = false
    val timeReceiver = MultiActionReceiver(3, this)

    fun start(initialDelay: Long) {
        if (active) {
            registerTimeReceiver()
            return
        }
        active = true
        // The reload holds the same repository lock as the reload in refreshNow.
        synchronized(WeatherRepository) {
            WeatherRepository.reload()
        }
        val listener = weatherListener
        val listeners = WeatherRepository.listeners
        // The contains check keeps the same listener from being registered twice.
        if (!listeners.contains(listener)) {
            // Registering gives the repository the context its provider loads need.
            WeatherRepository.register(activity, listener)
        }
        // Pushes the current snapshot through the listener at once instead of waiting for the
        // repository's next change.
        listener.invoke(WeatherRepository.current)
        bindCachedWeather()
        scheduleRefresh(initialDelay)
        registerTimeReceiver()
    }

    fun stop() {
        active = false
        val listener = weatherListener
        WeatherRepository.unregister(activity, listener)
        cancelRefresh()
        // Unregister failures are ignored and the flag is cleared either way, so a later start
        // registers again.
        if (receiverRegistered) {
            try {
                activity.unregisterReceiver(timeReceiver)
            } catch (_: Throwable) {
            }
            receiverRegistered = false
        }
    }

    fun bindCachedWeather() {
        if (!activity.isBindingReady()) {
            return
        }
        bindWeather(WeatherRepository.current)
    }

    /**
     * Renders one snapshot: the header views first, then the forecast rows. The condition comes
     * from the snapshot's text, code and the current hour, and it is UNKNOWN when
     * hasDisplayableData is false.
     */
    fun bindWeather(snapshot: DesktopWeatherSnapshot) {
        if (!activity.isBindingReady()) {
            return
        }
        val binding = activity.requireBinding()
        // Rows are inflated into llWeatherDays only on the first call; later calls only change
        // their contents and visibility.
        if (dayViews.isEmpty() && activity.isBindingReady()) {
            val dayContainer = activity.requireBinding().llWeatherDays
            val inflater = LayoutInflater.from(activity)
            dayViews = buildList(5) {
                repeat(5) {
                    val view = inflater.inflate(2131492988, dayContainer, false)
                    dayContainer.addView(view)
                    add(DayHolder(
                        view,
                        view.findViewById(2131298064),
                        view.findViewById(2131296950),
                        view.findViewById(2131298065)
                    ))
                }
            }
        }

        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        lastHour = hour
        val conditionText = snapshot.weatherText
        val conditionCode = snapshot.weatherId

        val newCondition = if (snapshot.hasDisplayableData()) {
            WeatherCondition.fromText(conditionText, conditionCode, hour)
        } else {
            WeatherCondition.UNKNOWN
        }

        val nextDays = snapshot.nextDays

        binding.let { b ->
            val bgFrame = b.weatherBackground
            val icon = b.ivWeatherIcon

            val hasText = !conditionText.isBlank()
            val hasCode = conditionCode != null
            val showCondition = hasText || hasCode
            val hasCachedData = snapshot.hasDisplayableData()

            // The condition visuals need displayable data plus either a text or a code. Otherwise
            // the gradient is cleared and the icon is hidden.
            if (hasCachedData && showCondition) {
                icon.visibility = View.VISIBLE

                if (activeCondition != newCondition) {
                    activeCondition = newCondition

                    // The gradient runs left to right: the start colour at alpha 90/255, the end
                    // colour at alpha 40/255, then fully transparent, with rounded corners from a
                    // dimension resource.
                    val cornerRadius = activity.resources.getDimension(2131165347)
                    bgFrame.background = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(
                            ColorUtils.setAlphaComponent(newCondition.gradientStart, 90),
                            ColorUtils.setAlphaComponent(newCondition.gradientEnd, 40),
                            Color.TRANSPARENT
                        )
                    ).apply {
                        this.cornerRadius = cornerRadius
                    }

                    icon.setImageResource(newCondition.iconRes)
                }

                applyTextColors()
            } else {
                // The background is cleared only when something is set, so repeated empty binds
                // leave it alone.
                if (activeCondition != null || bgFrame.background != null) {
                    activeCondition = null
                    bgFrame.background = null
                }
                icon.visibility = View.GONE
                applyTextColors()
            }

            // A blank city or blank condition text falls back to a string resource, so the view is
            // never left empty.
            val cityLine = snapshot.cityName.ifBlank { activity.getString(2131820769) }
            b.tvWeatherCity.text = cityLine

            val textLine = conditionText.ifBlank { activity.getString(2131820795) }
            val textView = b.tvWeatherText
            textView.text = textLine

            val tempC = snapshot.temperatureC
            // Temperatures are truncated by toInt, so 21.8 is shown as 21 and -3.7 as -3.
            val temperatureLabel = if (tempC == null) {
                activity.getString(2131820794)
            } else {
                activity.getString(2131820793, tempC.toInt())
            }
            b.tvWeatherTemp.text = temperatureLabel

            val today = MathUtils.todayKey()
            // daysUntil(today) == 0 picks the first entry dated today; the forecast rows below use
            // offsets 1 to 5 instead.
            val todaySummary = nextDays.find { it.daysUntil(today) == 0 }

            // Without an entry for today no high/low is shown, even if the snapshot has one.
            val summaryHigh = todaySummary?.let { it.maxTempC ?: snapshot.maxTempC }
            val summaryLow = todaySummary?.let { it.minTempC ?: snapshot.minTempC }

            val highLine = if (summaryHigh == null) {
                activity.getString(2131820787)
            } else {
                activity.getString(2131820786, summaryHigh.toInt())
            }
            b.tvWeatherMax.text = highLine

            val lowLine = if (summaryLow == null) {
                activity.getString(2131820789)
            } else {
                activity.getString(2131820788, summaryLow.toInt())
            }
            b.tvWeatherMin.text = lowLine

            val alert = snapshot.alertText.trim()
            val hasAlert = alert.isNotEmpty()
            val alertView = b.tvWeatherAlert
            // While an alert is shown, the condition text is capped at a dimension width so both
            // fit on the line; without an alert the cap is lifted.
            if (hasAlert) {
                alertView.text = alert
                alertView.visibility = View.VISIBLE
                textView.maxWidth = activity.resources.getDimensionPixelSize(2131165369)
            } else {
                alertView.visibility = View.GONE
                textView.maxWidth = Integer.MAX_VALUE
            }
        }

        if (activity.isBindingReady()) {
            val primaryColor = LauncherHelper.primaryTextColor(activity)
            val accentColor = LauncherHelper.secondaryTextColor(activity)
            val baseDay = MathUtils.todayKey()
            // First forecast entry for each of the next five days.
            val dayMap = HashMap<Int, DesktopWeatherDayItem>(5)
            for (day in nextDays) {
                val offset = day.daysUntil(baseDay)
                // Offsets outside 1..5 are dropped, and for repeated offsets the earlier entry in
                // nextDays wins. For example, entries at offsets 0, 1, 1 and 3 fill only keys 1
                // and 3, each with its first entry.
                if (offset in 1..5 && !dayMap.containsKey(offset)) {
                    dayMap[offset] = day
                }
            }
            val dayContainerObj = activity.requireBinding().llWeatherDays
            // The strip hides when no day qualifies. Otherwise each row hides on its own when its
            // offset is missing, so it never keeps data from an earlier bind.
            dayContainerObj.visibility = if (dayMap.isNotEmpty()) View.VISIBLE else View.GONE
            dayViews.forEachIndexed { index, holder ->
                val offset = index + 1
                val summary = dayMap[offset]

                if (summary == null) {
                    holder.rootView.visibility = View.GONE
                    return@forEachIndexed
                }

                holder.rootView.visibility = View.VISIBLE
                // Offset 1 has its own label. Later days get a weekday name, found by adding
                // offset days to today, placed into a format string; Saturday falls to the else
                // branch.
                val label = if (offset == 1) {
                    activity.getString(2131820773)
                } else {
                    val calendar = Calendar.getInstance().apply {
                        this.add(Calendar.DAY_OF_YEAR, offset)
                    }
                    val weekday = when (calendar.get(Calendar.DAY_OF_WEEK)) {
                        Calendar.SUNDAY -> activity.getString(2131820778)
                        Calendar.MONDAY -> activity.getString(2131820776)
                        Calendar.TUESDAY -> activity.getString(2131820780)
                        Calendar.WEDNESDAY -> activity.getString(2131820781)
                        Calendar.THURSDAY -> activity.getString(2131820779)
                        Calendar.FRIDAY -> activity.getString(2131820775)
                        else -> activity.getString(2131820777)
                    }
                    activity.getString(2131820774, weekday)
                }

                holder.titleView.apply {
                    text = label
                    setTextColor(accentColor)
                }

                val dayIconRes = summary.skyStyle.iconRes
                holder.iconView.apply {
                    setImageResource(dayIconRes)
                    // Clearing the tint lets the forecast icon keep its own colours.
                    imageTintList = null
                }

                val dayHigh = summary.maxTempC
                // Forecast rows show only the day's high and use the same placeholder as the
                // current temperature when the high is missing.
                val dayTemperature = if (dayHigh == null) {
                    activity.getString(2131820794)
                } else {
                    activity.getString(2131820771, dayHigh.toInt())
                }

                holder.tempView.apply {
                    text = dayTemperature
                    setTextColor(primaryColor)
                }
            }
        }
    }

    /**
     * Calls requireBinding directly, so callers check isBindingReady first. City, high and low use
     * the secondary colour; temperature, text and alert use the primary one.
     */
    fun applyTextColors() {
        val binding = activity.requireBinding()
        val primaryColor = LauncherHelper.primaryTextColor(activity)
        val accentColor = LauncherHelper.secondaryTextColor(activity)

        binding.tvWeatherCity.setTextColor(accentColor)

        binding.tvWeatherTemp.setTextColor(primaryColor)
        binding.tvWeatherText.setTextColor(primaryColor)
        // The alert's background is mutated before setColor so the tint stays out of other views
        // sharing that drawable's state: translucent white at night, translucent black otherwise.
        binding.tvWeatherAlert.setTextColor(primaryColor)
        (binding.tvWeatherAlert.background?.mutate() as? GradientDrawable)?.setColor(
            if (LauncherHelper.isNightMode(activity)) 0x33FFFFFF else 0x22000000
        )

        binding.tvWeatherMax.setTextColor(accentColor)
        binding.tvWeatherMin.setTextColor(accentColor)

        binding.ivWeatherIcon.imageTintList = null
    }

    /**
     * Reloads and rebinds synchronously, then runs an immediate refresh via scheduleRefresh(0),
     * which also cancels any delayed one.
     */
    fun refreshNow() {
        if (!activity.isBindingReady()) {
            return
        }
        lastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        synchronized(WeatherRepository) {
            WeatherRepository.reload()
        }
        bindWeather(WeatherRepository.current)
        scheduleRefresh(0)
    }

    // A non-positive delay runs the refresh at once; otherwise it is posted unless one is already pending.
    fun scheduleRefresh(delayed: Long) {
        // cancelRefresh runs before the immediate refresh, so a previously posted task cannot fire
        // a second time after it.
        if (!refreshPending || delayed <= 0L) {
            val refresh = RefreshTask(this, 0)
            val delay = delayed
            if (delay <= 0L) {
                cancelRefresh()
                refresh.run()
            } else {
                cancelRefresh()
                refreshPending = true
                pendingRefresh = refresh
                activity.mainHandler.postDelayed(refresh, delay)
            }
        }
    }

    /**
     * Clears both fields even when nothing was posted, so the next positive-delay scheduleRefresh
     * always posts.
     */
    fun cancelRefresh() {
        pendingRefresh?.let(activity.mainHandler::removeCallbacks)
        pendingRefresh = null
        refreshPending = false
    }

    fun registerTimeReceiver() {
        // Registration is skipped while the UI is not active; start retries it on each call while
        // active. A failure is swallowed and leaves receiverRegistered false.
        if (receiverRegistered || !activity.isUiActive()) {
            return
        }
        val filter = IntentFilter().apply {
            this.addAction("android.intent.action.TIME_TICK")
            this.addAction("android.intent.action.TIME_SET")
            this.addAction("android.intent.action.TIMEZONE_CHANGED")
        }
        try {
            // From API 33, receivers registered at runtime need an explicit export flag; this one
            // is not exported.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                activity.registerReceiver(timeReceiver, filter)
            }
            receiverRegistered = true
        } catch (_: Throwable) {
        }
    }
}

/**
 * Lets callers refer to this class by the weather-panel name.
 */
typealias WeatherPanel = NavBarStyler
