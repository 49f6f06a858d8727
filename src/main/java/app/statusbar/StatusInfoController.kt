/*
 * Keeps the status bar's data items in step with their visibility settings and copies each item's
 * current value into the attached display. start() registers for ADB state changes and calls
 * refreshAll(). Each refresh path then compares what every item needs with its active flag and
 * attaches or detaches the matching source: AC notifications, the battery probe thread, the
 * gearbox bus, journey stats, the music hub or the time broadcasts. Worker threads post their
 * results through mainHandler before writing to the display. stop() clears every flag and cancels
 * pending ticks so that a later start() rebuilds everything from scratch.
 */
package app.statusbar

import app.launcher.ActivityLauncher
import app.music.AppLabelFormatter
import app.music.DisplayTarget
import app.music.MusicPlaybackHub
import app.launcher.nav.AccessibilityState
import app.launcher.nav.AdbState
import app.trafficlight.DeviceInfo
import app.trafficlight.TrafficLightManager
import app.trafficlight.TrafficLightPrefs
import app.settings.PermissionUtils
import app.util.LauncherUtils
import app.boot.LanguageManager
import app.boot.AppContextHolder
import app.boot.LunarDateFormatter
import app.boot.NavBarBootCoordinator
import app.boot.AdbExecutor
import app.boot.AdbStateNotifier
import app.boot.AdbKeyProvider
import app.boot.BackgroundExecutor
import app.boot.VehicleControlGate
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus
import com.fenvevia.qiangu.launcher.journey.JourneySessionClock
import com.fenvevia.qiangu.launcher.journey.JourneyStatsRepository
import com.fenvevia.qiangu.launcher.journey.JourneyStatsSnapshot
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import com.fenvevia.qiangu.launcher.battprobe.BatteryProbeModule

/**
 * Because display is a public var that may be null, every write first goes through a safe call or
 * a null check.
 */
class StatusInfoController(context: Context, var display: StatusBarCover2?) {
    /**
     * The application context is kept, so registered receivers and listeners do not hold on to the
     * caller's context.
     */
    val appContext: Context = context.applicationContext
    /**
     * Worker threads post their results here, so display writes and the
     * connectRunning/pendingRetry handoff happen on the main looper; the one-second journey tick
     * also runs on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * This stays false until VehicleControlGate reports unlocked. start() and stop() reset it, and
     * no vehicle-data item is attached while it is false.
     */
    private var enabled = false
    /**
     * start() and stop() use this flag to make themselves idempotent. Most entry points return at
     * once when it is false.
     */
    var running = false

    /**
     * This records whether displayListener is registered with TrafficLightManager, so it is added
     * and removed only once.
     */
    private var listenerAttached = false
    private var journeyActive = false
    var musicActive = false
    private var journeyTimeActive = false
    var timeActive = false
    private var timeReceiverRegistered = false
    /**
     * This is true while notificationListener is registered with AcCoreServiceClient. It also
     * decides whether an in-flight outdoor-temperature result is still written.
     */
    var notificationListening = false
    /**
     * This is set when a notification arrives while a fetch is running. Any number of such
     * arrivals collapse into exactly one follow-up fetch.
     */
    private var pendingRetry = false
    var voltageActive = false
    private var gearActive = false
    /**
     * Int.MIN_VALUE matches no real epoch day, so after a reset the next updateDateAndLocale
     * always redraws.
     */
    var lastEpochDay = Int.MIN_VALUE
    /**
     * This holds the language last drawn. It is compared by identity with the freshly resolved
     * value.
     */
    private var languageSetting: AppContextHolder? = null

    /**
     * At most one outdoor-temperature fetch thread runs at a time. The flag is cleared on the main
     * thread after the result has been posted.
     */
    private val connectRunning = AtomicBoolean(false)
    /**
     * At most one voltage read thread runs at a time. A call made while a read is running is
     * dropped, not queued.
     */
    val voltageRunning = AtomicBoolean(false)

    // ── 回调 ──────────────────────────────────────────────

    private val statusListener: Runnable = Runnable {
        if (display != null) {
            mainHandler.post(Runnable { this.updateConnectionStates() })
        }
    }

    /**
     * This listener is registered only while gearActive is true. The gear index is written
     * straight to the display without going through mainHandler.
     */
    private val gearListener = object : GearboxStateBus.DisplayListener {
        override fun onGear(gear: Int) {
            display?.setGearIndex(gear)
        }
    }

    /**
     * The runnable reschedules itself every second. Clearing journeyTimeActive or detaching the
     * display ends the chain at the next tick. updateJourneyTime removes pending copies before
     * posting, so only one chain runs at a time.
     */
    private val journeyTickRunnable: Runnable = Runnable {
        if (!journeyTimeActive || display == null) return@Runnable
        val text = JourneySessionClock.formatElapsed(appContext)
        display!!.journeyTimeValue = text
        display!!.journeyTimeText?.let { display!!.setJourneyTimeText(it, text) }
        mainHandler.postDelayed(journeyTickRunnable, 1000L)
    }

    private val pollRunnable: Runnable = Runnable {
        if (!running || (!journeyActive && !timeActive)) return@Runnable
        if (timeActive) {
            refreshState()
        }
        if (journeyActive) JourneyStatsRepository.requestRefresh(appContext)
        mainHandler.postDelayed(pollRunnable, 1000L)
    }

    /**
     * The callback ignores its argument and always rereads the current snapshot from the
     * repository.
     */
    private val journeyCallback: (JourneyStatsSnapshot?) -> Unit = { applyJourneySnapshot(JourneyStatsRepository.readSnapshot(appContext)) }
    private val musicCallback = { updateMusicTitle() }

    private val notificationListener = object : AcCoreServiceClient.Listener {
        override fun onConnectionChanged(connected: Boolean) {}

        // Any event triggers a new outdoor-temperature fetch; the event name and its data are
        // never inspected.
        override fun onNotification(event: String?, data: JSONObject?) {
            if (!notificationListening || !running) return
            startBackgroundTask()
        }
    }

    /**
     * applyDisplayInfo checks the navigation preference again, so a result arriving after
     * navigation was turned off still clears the view.
     */
    private val displayListener = object : TrafficLightManager.DisplayListener {
        override fun onResultChanged(info: DeviceInfo?) {
            applyDisplayInfo(info)
        }
    }

    // ── 生命周期 ──────────────────────────────────────────

    fun start() {
        if (running) return
        running = true
        // enabled is cleared so that refreshAll's refreshState consults VehicleControlGate again.
        // The items are synced before the ADB listener is added.
        enabled = false
        refreshAll()
        AdbStateNotifier.addListener(statusListener)
    }

    /** Lets vehicle data through once the core is usable, without waiting for the next unlock check. */
    fun setEnabled(value: Boolean) {
        // Setting this to false only makes the next refreshState check the lock again. While the
        // lock holds, that call returns early and leaves already attached vehicle items running.
        enabled = value
    }

    /**
     * Each block compares a need value with its active flag and acts only when they differ, so
     * repeated calls are cheap. For example, with outdoor temperature enabled and
     * notificationListening false, the first call registers the listener and fetches once; the
     * next call sees both true and does nothing.
     */
    fun refreshState() {
        if (!running) return
        val context = appContext

        // While VehicleControlGate reports locked, only the items that need no vehicle data are
        // synced: navigation listener, music, journey time and calendar. Once unlocked, enabled
        // latches true and the lock is not checked again until stop() and start() reset it.
        if (!enabled) {
            if (!VehicleControlGate.isLocked(context)) {
                enabled = true
            } else {
                syncDisplayListener()
                updateMusicState()
                updateJourneyTime()
                updateTimeReceiver()
                return
            }
        }

        syncDisplayListener()

        // outdoor temp
        val needTemp = enabled && DisplayItemVisibility.isOutdoorTempEnabled(context)
        if (needTemp != notificationListening) {
            if (needTemp) {
                AcCoreServiceClient.getInstance().addNotificationListener(notificationListener)
                // The flag is set before startBackgroundTask, because that method returns early
                // while notificationListening is false.
                notificationListening = true
                startBackgroundTask()
            } else {
                stopNotificationTracking()
            }
        }

        // voltage
        val needVoltage = enabled && DisplayItemVisibility.isItemEnabled(context, SensorType.VOLTAGE_12V)
        if (needVoltage != voltageActive) {
            if (needVoltage) {
                // voltageActive must be true before startVoltageReading, which returns otherwise.
                // The text is blanked first so that no old reading shows while the new one is
                // read.
                voltageActive = true
                display?.apply {
                    voltageValue = null
                    voltageText?.let { setVoltageText(it, null) }
                }
                startVoltageReading()
                // Removing the timeout before posting it keeps at most one five-second timeout
                // pending.
                mainHandler.removeCallbacks(voltageTimeoutRunnable)
                mainHandler.postDelayed(voltageTimeoutRunnable, 5000L)
            } else {
                stopVoltageTracking()
            }
        }

        // gear
        val needGear = enabled && DisplayItemVisibility.isItemEnabled(context, SensorType.GEAR)
        if (needGear != gearActive) {
            if (needGear) {
                // acquire is paired with the release in stopGearTracking, which only releases when
                // gearActive was true. The current gear is drawn at once, without waiting for a
                // change.
                GearboxStateBus.acquire(context)
                gearActive = true
                GearboxStateBus.addDisplayListener(gearListener)
                display?.setGearIndex(GearboxStateBus.currentGear())
            } else {
                stopGearTracking()
            }
        }

        // journey stats
        val needJourney = enabled && DisplayItemVisibility.displayItems.any {
            DisplayItemVisibility.isItemEnabled(context, it)
        }
        if (needJourney != journeyActive) {
            if (needJourney) {
                journeyActive = true
                // The same Owner.StatusBar is passed with false when the item is deactivated here
                // and in stop().
                JourneyStatsRepository.setWanted(context, JourneyStatsRepository.Owner.StatusBar, true)
                JourneyStatsRepository.addUiCallback(journeyCallback)
                JourneyStatsRepository.requestRefresh(context)
                // journeyActive was set above, so this snapshot is applied; applyJourneySnapshot
                // ignores snapshots while the flag is false.
                applyJourneySnapshot(JourneyStatsRepository.readSnapshot(context))
            } else {
                journeyActive = false
                JourneyStatsRepository.removeUiCallback(journeyCallback)
                JourneyStatsRepository.setWanted(context, JourneyStatsRepository.Owner.StatusBar, false)
            }
        }

        // These three also run while the vehicle lock holds, so music, journey time and calendar
        // never depend on enabled.
        updateMusicState()
        updateJourneyTime()
        updateTimeReceiver()
    }

    /**
     * If no reading arrives within five seconds after voltage was switched on, this marks voltage
     * inactive and blanks its text.
     * If the item is still enabled, the next refreshState sees needVoltage differ from
     * voltageActive and starts a fresh read.
     */
    private val voltageTimeoutRunnable = Runnable {
        if (voltageActive) {
            voltageActive = false
            display?.apply { voltageValue = null; voltageText?.let { setVoltageText(it, null) } }
        }
    }

    /**
     * Unlike refreshState, this also redraws values whose state did not change: the date, the
     * connection icons, a one-off CPU and memory read, and the current value of each source
     * already active.
     */
    fun refreshAll() {
        if (!running) return
        val context = appContext
        updateDateAndLocale()
        updateConnectionStates()
        pollCpuAndMemory()
        syncDisplayListener()
        refreshState()

        if (journeyActive) {
            JourneyStatsRepository.requestRefresh(context)
            applyJourneySnapshot(JourneyStatsRepository.readSnapshot(context))
        }
        if (musicActive) updateMusicTitle()
        if (gearActive) display?.setGearIndex(GearboxStateBus.currentGear())
        if (voltageActive) startVoltageReading()
        if (journeyTimeActive && display != null) {
            val text = JourneySessionClock.formatElapsed(context)
            display!!.journeyTimeValue = text
            display!!.journeyTimeText?.let { display!!.setJourneyTimeText(it, text) }
        }
    }

    fun stop() {
        if (!running) return
        running = false
        enabled = false
        AdbStateNotifier.removeListener(statusListener)

        if (timeReceiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the call is guarded.
            try { appContext.unregisterReceiver(timeReceiver) } catch (_: Throwable) {}
            timeReceiverRegistered = false
        }

        mainHandler.removeCallbacks(journeyTickRunnable)
        mainHandler.removeCallbacks(pollRunnable)
        journeyTimeActive = false
        timeActive = false
        // The sentinel and the cached language are cleared, so the first calendar update after a
        // restart redraws.
        lastEpochDay = Int.MIN_VALUE
        languageSetting = null

        if (journeyActive) {
            journeyActive = false
            JourneyStatsRepository.removeUiCallback(journeyCallback)
            JourneyStatsRepository.setWanted(appContext, JourneyStatsRepository.Owner.StatusBar, false)
        }
        if (musicActive) {
            musicActive = false
            MusicPlaybackHub.removeListener(musicCallback)
            // auxActive is cleared only when it is set, in the same way as in updateMusicState's
            // off branch.
            if (MusicPlaybackHub.auxActive) {
                MusicPlaybackHub.auxActive = false
                MusicPlaybackHub.rescheduleUpdate()
            }
        }

        TrafficLightManager.removeDisplayListener(displayListener)
        listenerAttached = false

        // Besides detaching their sources, these helpers blank the outdoor temperature, voltage
        // and gear views.
        stopNotificationTracking()
        stopVoltageTracking()
        stopGearTracking()
    }

    // ── 时间 ──────────────────────────────────────────────

    private val timeReceiver = object : BroadcastReceiver() {
        // ACTION_TIME_TICK arrives every minute, but updateDateAndLocale only redraws when the day
        // or the language has changed.
        override fun onReceive(context: Context, intent: Intent) {
            if (timeActive && display != null) updateDateAndLocale()
        }
    }

    private fun updateTimeReceiver() {
        if (!running) return
        val context = appContext
        val needTime = DisplayItemVisibility.hasCalendarItem(context)
        // Nothing is done when the calendar requirement matches timeActive. This keeps the
        // receiver registered at most once.
        if (needTime == timeActive) return

        if (!needTime) {
            if (timeReceiverRegistered) {
                try { context.unregisterReceiver(timeReceiver) } catch (_: Throwable) {}
                timeReceiverRegistered = false
            }
            timeActive = false
            lastEpochDay = Int.MIN_VALUE
            languageSetting = null
            return
        }

        timeActive = true
        if (!timeReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_TICK)
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            }
            // From API 33 on the not-exported flag is passed. The three actions are system
            // broadcasts, so they still reach the receiver.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(timeReceiver, filter)
            }
            timeReceiverRegistered = true
        }
        // This draws at once instead of waiting for the first tick. When the calendar was just
        // switched off and on again, the reset sentinel guarantees the redraw.
        updateDateAndLocale()
    }

    fun updateDateAndLocale() {
        val context = appContext
        if (!DisplayItemVisibility.hasCalendarItem(context)) return
        val today = LocalDate.now()
        val lang = LanguageManager.resolveCurrentLanguage(AppContextHolder.DEFAULT, context)
        val epochDay = today.toEpochDay().toInt()
        // Two calls on the same day with the same language object return here. For example, two
        // minute ticks in a row redraw nothing.
        if (epochDay == lastEpochDay && lang === languageSetting) return
        lastEpochDay = epochDay
        languageSetting = lang

        val now = Date()
        display?.apply {
            // The ordinal picks the locale: 0 gives Simplified Chinese, 1 English, 2 Arabic and 3
            // the system language. The early check above uses resolveCurrentLanguage instead.
            val locale = when (LanguageManager.resolveLanguage(context, LanguageManager.getSavedLanguage(context)).ordinal) {
                0 -> Locale.SIMPLIFIED_CHINESE
                1 -> Locale.ENGLISH
                2 -> Locale.forLanguageTag("ar")
                3 -> LanguageManager.systemLanguage(context).toLocale()
                else -> throw NoWhenBranchMatchedException()
            }
            val pattern = when (locale.language.lowercase(java.util.Locale.ROOT)) {
                "zh" -> "EEE"
                else -> "E"
            }
            weekText = SimpleDateFormat(pattern, locale).format(now)
            weekTextView?.let { setWeekText(it, weekText) }
        }
        display?.apply {
            val locale = when (LanguageManager.resolveLanguage(context, LanguageManager.getSavedLanguage(context)).ordinal) {
                0 -> Locale.SIMPLIFIED_CHINESE
                1 -> Locale.ENGLISH
                2 -> Locale.forLanguageTag("ar")
                3 -> LanguageManager.systemLanguage(context).toLocale()
                else -> throw NoWhenBranchMatchedException()
            }
            // The Chinese and default patterns put the month before the day, while the Arabic
            // pattern puts the day first.
            val pattern = when (locale.language.lowercase(java.util.Locale.ROOT)) {
                "zh" -> "M月d日"
                "ar" -> "d MMM"
                else -> "MMM d"
            }
            solarDateText = SimpleDateFormat(pattern, locale).format(now)
            solarDateTextView?.let { setSolarDateText(it, solarDateText) }
        }
        display?.apply {
            // The same LocalDate that set lastEpochDay is used here, so the lunar date matches the
            // cached day.
            lunarDateText = LunarDateFormatter.formatLunarDate(context, today)
            lunarDateTextView?.let { setLunarDateText(it, lunarDateText) }
        }
    }

    // ── 行程统计联动 ──────────────────────────────────────

    private fun updateJourneyTime() {
        val context = appContext
        val needTime = DisplayItemVisibility.isItemEnabled(context, SensorType.JOURNEY_TIME)
        if (needTime == journeyTimeActive) {
            if (needTime && display != null) {
                val text = JourneySessionClock.formatElapsed(context)
                display!!.journeyTimeValue = text
                display!!.journeyTimeText?.let { display!!.setJourneyTimeText(it, text) }
            }
            return
        }

        journeyTimeActive = needTime
        // Pending ticks are removed before any new post, so turning the item on twice never starts
        // two chains.
        mainHandler.removeCallbacks(journeyTickRunnable)
        if (needTime) {
            if (display != null) {
                val text = JourneySessionClock.formatElapsed(context)
                display!!.journeyTimeValue = text
                display!!.journeyTimeText?.let { display!!.setJourneyTimeText(it, text) }
            }
            mainHandler.post(journeyTickRunnable)
        } else {
            display?.apply {
                journeyTimeValue = null
                journeyTimeText?.let { setJourneyTimeText(it, null) }
            }
        }
    }

    /**
     * Only fields present in the snapshot are written, so a missing field keeps its previous value
     * on screen. fuelPhm is the exception: it is assigned as it is. updateElecRow and
     * updateFuelRow may run twice when a snapshot has both percent and range.
     */
    fun applyJourneySnapshot(snapshot: JourneyStatsSnapshot?) {
        if (!journeyActive || snapshot == null) return
        snapshot.journeyMileageKm?.toDouble()?.let { km ->
            display?.apply { kmValue = km; journeyMileageText?.let { setMileageText(it, km) } }
        }
        display?.apply {
            phmValue = snapshot.fuelPhm
            fuelPhmText?.let { setPhmText(it, phmValue) }
        }
        snapshot.elecPercent?.toInt()?.let { value ->
            display?.apply { elecPercentValue = value; updateElecRow() }
        }
        snapshot.fuelPercent?.toInt()?.let { value ->
            display?.apply { fuelPercentValue = value; updateFuelRow() }
        }
        snapshot.elecRangeKm?.toInt()?.let { value ->
            display?.apply { elecRangeValue = value; updateElecRow() }
        }
        snapshot.fuelRangeKm?.toInt()?.let { value ->
            display?.apply { fuelRangeValue = value; updateFuelRow() }
        }
        snapshot.direction?.toInt()?.let { value ->
            display?.apply { directionDegrees = value; updateDirection(value) }
        }
    }

    // ── 音乐 ──────────────────────────────────────────────

    private fun updateMusicState() {
        val context = appContext
        val needMusic = DisplayItemVisibility.isItemEnabled(context, SensorType.MUSIC)
        if (needMusic == musicActive) return
        if (needMusic) {
            MusicPlaybackHub.init(context)
            if (!MusicPlaybackHub.auxActive) {
                MusicPlaybackHub.auxActive = true
                MusicPlaybackHub.rescheduleUpdate()
                MusicPlaybackHub.refresh()
            }
            musicActive = true
            MusicPlaybackHub.addListener(musicCallback, DisplayTarget.StatusBar)
            updateMusicTitle()
        } else {
            musicActive = false
            MusicPlaybackHub.removeListener(musicCallback)
            if (MusicPlaybackHub.auxActive) {
                MusicPlaybackHub.auxActive = false
                MusicPlaybackHub.rescheduleUpdate()
            }
            display?.apply { musicLabel = null; musicText?.let { setMusicText(it, null) } }
        }
    }

    private fun updateMusicTitle() {
        val context = appContext
        val snapshot = AppLabelFormatter.currentSnapshot(context)
        // The title is the trimmed nav-bar line. If it is null or blank, the saved
        // music_last_nav_title is used instead. If both are blank, the label becomes null and the
        // text is cleared.
        var title = snapshot?.navBarTitleLine?.trim()
        if (title.isNullOrEmpty()) {
            title = LanguageManager.getPrefs(context).getString("music_last_nav_title", null)
                ?.trim()
        }
        val notEmpty = !title.isNullOrEmpty()
        display?.apply {
            musicLabel = if (notEmpty) title else null
            musicText?.let { setMusicText(it, musicLabel) }
        }
    }

    // ── 系统信息 ──────────────────────────────────────────

    private fun updateConnectionStates() {
        val context = appContext
        display?.apply {
            // Connecting takes precedence. ON needs all three: the authorized preference, an
            // active notifier and canConnect with the loaded key; anything else shows OFF.
            adbState = when {
                ActivityLauncher.isAdbConnecting() -> AdbState.CONNECTING
                !ActivityLauncher.isAdbConnecting() && LauncherUtils.getBooleanPref(0, context, "launcher_prefs", "local_adb_authorized", false)
                        && AdbStateNotifier.active.get()
                        && AdbExecutor.canConnect(AdbKeyProvider.loadKey()) -> AdbState.ON
                else -> AdbState.OFF
            }
            updateAdbStatus(adbState!!)
        }
        display?.apply {
            // A running service instance counts as ON even while an enable request is still in
            // flight.
            a11yState = when {
                LauncherNavBarAccessibilityService.instance != null -> AccessibilityState.ON
                NavBarBootCoordinator.isEnableInFlight() -> AccessibilityState.CONNECTING
                else -> AccessibilityState.OFF
            }
            updateA11yStatus(a11yState!!)
        }
    }

    /**
     * Only refreshAll runs this, and nothing here schedules it again. One background task reads
     * CPU and then memory and posts each non-null result separately, so a failed read leaves the
     * previous value. A rejected execute is ignored.
     */
    private fun pollCpuAndMemory() {
        val context = appContext
        val needCpu = PermissionUtils.isSensorEnabled(context, SensorType.CPU)
        val needMem = PermissionUtils.isSensorEnabled(context, SensorType.MEMORY)
        if (!needCpu && !needMem) return
        try {
            BackgroundExecutor.executor.execute(Runnable {
                if (needCpu) {
                    val cpu = try { fetchCpuUsage(context) } catch (_: Exception) { null }
                    cpu?.let { mainHandler.post(Runnable { display?.setCpuValue(it) }) }
                }
                if (needMem) {
                    val mem = try { fetchMemoryUsage(context) } catch (_: Throwable) { null }
                    mem?.let { mainHandler.post(Runnable { display?.setMemoryValue(it) }) }
                }
            })
        } catch (ignored: Throwable) {}
    }

    /** CPU use in percent since the previous reading; null when unreadable. */
    private fun fetchCpuUsage(context: Context): Int? = BackgroundExecutor.readUsage(context, false).cpu

    /** Memory in use in percent; null when unreadable. */
    private fun fetchMemoryUsage(context: Context): Int? = BackgroundExecutor.readUsage(context, true).memory

    /** The 12 V battery voltage from the core's battery probe; null when unreadable. */
    private fun readBattery12v(context: Context): Double? = BatteryProbeModule.readVoltage12v(context)

    // ── 车辆数据 ──────────────────────────────────────────

    fun syncDisplayListener() {
        val context = appContext
        val needListener = TrafficLightPrefs.navigationEnabled(context)
        if (!needListener) {
            if (listenerAttached) {
                TrafficLightManager.removeDisplayListener(displayListener)
                listenerAttached = false
            }
            display?.apply { navigationInfo = null; updateTurnSignals(null) }
            return
        }
        if (!listenerAttached) {
            TrafficLightManager.addDisplayListener(displayListener)
            listenerAttached = true
        }
        applyDisplayInfo(TrafficLightManager.lastResult)
    }

    fun applyDisplayInfo(info: DeviceInfo?) {
        val context = appContext
        if (!TrafficLightPrefs.navigationEnabled(context)) {
            display?.apply { navigationInfo = null; updateTurnSignals(null) }
            return
        }
        display?.apply { navigationInfo = info; updateTurnSignals(info) }
    }

    /**
     * Fetches are single-flight with coalescing. For example, if two notifications arrive while
     * fetch A runs, pendingRetry is set once. When A's result is posted, the flag is cleared and
     * exactly one fetch B starts.
     */
    private fun startBackgroundTask() {
        if (!running || !notificationListening) return
        val context = appContext
        if (!DisplayItemVisibility.isOutdoorTempEnabled(context)) return
        if (!connectRunning.compareAndSet(false, true)) { pendingRetry = true; return }
        try {
            Thread(Runnable {
                val temp = AcCoreServiceClient.getInstance().getOutdoorTemp()
                mainHandler.post {
                    // The result is dropped if tracking stopped in the meantime. connectRunning
                    // and pendingRetry are only changed inside this main-thread post.
                    if (notificationListening) display?.setOutdoorTempValue(temp.toDouble())
                    connectRunning.set(false)
                    if (pendingRetry) {
                        pendingRetry = false
                        startBackgroundTask()
                    }
                }
            }).start()
        } catch (t: Throwable) {
            connectRunning.set(false)
            if (pendingRetry || (running && notificationListening && DisplayItemVisibility.isOutdoorTempEnabled(context))) {
                pendingRetry = false; startBackgroundTask()
            }
        }
    }

    /**
     * A voltage read runs only while voltageActive is true and the item is enabled.
     */
    private fun startVoltageReading() {
        if (!running || !voltageActive) return
        val context = appContext
        if (!DisplayItemVisibility.isItemEnabled(context, SensorType.VOLTAGE_12V)) return
        if (!voltageRunning.compareAndSet(false, true)) return
        try {
            Thread(Runnable {
                val voltage = readBattery12v(context)
                mainHandler.post {
                    // voltageValue is written even when the reading is null, but the text is
                    // updated only for a non-null reading. Only a non-null reading cancels the
                    // timeout, so after a null reading the five-second timeout still blanks the
                    // item.
                    if (display != null) display!!.voltageValue = voltage
                    voltage?.let { display?.voltageText?.let { view -> display?.setVoltageText(view, it) } }
                    if (voltage != null) mainHandler.removeCallbacks(voltageTimeoutRunnable)
                }
                // The flag is cleared in a second post, which runs after the display write above.
                mainHandler.post { voltageRunning.set(false) }
            }).start()
        } catch (t: Throwable) {
            voltageRunning.set(false)
        }
    }

    private fun stopNotificationTracking() {
        // When not listening, this only drops a queued retry. It blanks the temperature view only
        // if the item is disabled.
        if (!notificationListening) {
            pendingRetry = false
            if (!DisplayItemVisibility.isOutdoorTempEnabled(appContext)) display?.setOutdoorTempValue(null)
            return
        }
        notificationListening = false
        pendingRetry = false
        AcCoreServiceClient.getInstance().removeNotificationListener(notificationListener)
        display?.setOutdoorTempValue(null)
    }

    private fun stopVoltageTracking() {
        val wasActive = voltageActive
        voltageActive = false
        mainHandler.removeCallbacks(voltageTimeoutRunnable)
        // The view is blanked if voltage was active or the item is disabled. If voltage is
        // inactive but still enabled, the view keeps what it shows, which is already blank after
        // the timeout.
        if (wasActive || !DisplayItemVisibility.isItemEnabled(appContext, SensorType.VOLTAGE_12V)) {
            display?.apply { voltageValue = null; voltageText?.let { setVoltageText(it, null) } }
        }
    }

    private fun stopGearTracking() {
        val wasActive = gearActive
        gearActive = false
        // The release happens only if gearActive was true, so it pairs with exactly one acquire.
        // An index of -1 is written only when the gear item is turned off.
        if (wasActive) {
            GearboxStateBus.removeDisplayListener(gearListener)
            GearboxStateBus.release()
        }
        if (!DisplayItemVisibility.isItemEnabled(appContext, SensorType.GEAR)) {
            display?.setGearIndex(-1)
        }
    }
}
