/*
 * Keeps one app-wide status bar overlay, a StatusBarCover2 built in the accessibility service's
 * window, and decides whether it is attached and shown. It also feeds the overlay with GPS,
 * gear/Bluetooth, WiFi, weather, PM2.5, DVR, SD card, altitude, slope and engine data. Control
 * runs from scheduleApply, applyPolicyNow, attachCover or scheduleRebuild into cover2, which
 * creates or reuses the view. The view is then attached; on failure a two-stage retry follows, and
 * on success startListeners subscribes the feeds and syncSensors switches per-item sensors. Shared
 * hubs are reference-counted: the first subscriber registers receivers and the count reaching zero
 * unregisters them. The cover, service, controller and listening flags are shared by all entry
 * points, and the scheduling entry points move the work onto the main looper.
 */
package app.statusbar

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import app.apps.LicenseManager
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.boot.SystemBarPolicy
import app.boot.VehicleControlGate
import app.rentalor.EngineStateMonitor
import app.launcher.nav.DeviceFeatureFlags
import app.launcher.nav.NavBarProbe
import app.music.MultiEventReceiver
import app.notice.UiNotifier
import app.overlay2.ReleaseFlags
import app.settings.ItemClickTask
import app.settings.PanelController
import app.trafficlight.TrafficLightController
import app.weather.DesktopWeatherSnapshot
import androidx.core.content.ContextCompat
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.gearbox.GearboxTaskRunner
import com.fenvevia.qiangu.launcher.pm2p5.Pm2p5StateBus
import com.fenvevia.qiangu.launcher.slope.SlopeStateBus

/**
 * The object holds the overlay view and the accessibility service in static fields; every
 * policy-off path clears cover, service and binder so they are not kept after the cover is
 * switched off.
 */
@SuppressLint("StaticFieldLeak")
object StatusBarCover {

    private const val TAG = "StatusBarCover"
    private const val KEY_COVER_ENABLED = "status_bar_cover_enabled"
    /**
     * Number of quick retries spaced 400 ms apart before the backoff stage starts; 12 tries cover
     * about 4.8 s.
     */
    private const val MAX_ATTACH_RETRIES = 12

    /**
     * All retry tasks and value replays are posted here, so removeCallbacks with the same Runnable
     * object can cancel a pending attempt.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val handler: Handler get() = mainHandler
    /**
     * Backoff gaps used once the quick retries are spent, one entry per attempt in order; after
     * the third (6 s) no further attempt is queued, so the backoff adds at most 10.5 s.
     */
    private val retryDelays = longArrayOf(1_500L, 3_000L, 6_000L)
    @Volatile
    private var lastError: String = ""
    @Volatile
    var cover: StatusBarCover2? = null
    @Volatile
    var service: AccessibilityService? = null
    /** The accessibility service whose window holds the cover; the same as [service]. */
    var coverHost: AccessibilityService?
        get() = service
        set(value) { service = value }
    /** The window parameters of the current cover, kept with it. */
    @Volatile
    var coverParams: WindowManager.LayoutParams? = null
    /**
     * Quick-retry count and backoff position; only cancelAttach resets them, so they keep counting
     * across failures until an attach succeeds or the policy turns the cover off.
     */
    private var attachRetries: Int = 0
    private var attachBackoffIndex: Int = 0
    @Volatile
    private var coreUp: Boolean = false
    @Volatile
    private var coreUsable: Boolean = false
    /**
     * Guards the one-time subscription of GPS, Bluetooth, WiFi and weather in startListeners;
     * stopListeners clears it.
     */
    private var started: Boolean = false
    /**
     * Each flag records whether this object currently holds that feed's subscription, so
     * syncSensors and stopListeners act only on a real change and never release twice.
     */
    var pm25Listening: Boolean = false
    private var dvrListening: Boolean = false
    private var sdCardListening: Boolean = false
    private var altitudeListening: Boolean = false
    private var slopeListening: Boolean = false
    private var rpmListening: Boolean = false
    /**
     * Lazily created in startListeners and bound to the current cover; cover2 and stopListeners
     * stop it and drop its display reference.
     */
    private var binder: StatusInfoController? = null

    // ── 运行时接线 ──

    fun applyPolicy(context: Context) {
        // Teardown order: pending retries are cancelled first so no queued attempt re-attaches a
        // cover that is being removed, then feeds stop, then the view is detached and all
        // references are dropped.
        if (!isCoverAllowed(context)) {
            cancelAttach()
            stopListeners()
            val c = cover
            if (c != null) c.detachCover()
            cover = null
            service = null
            binder = null
            return
        }

        // With no live service instance there is no window to host the cover, so the same teardown
        // runs.
        val a11yService = LauncherNavBarAccessibilityService.instance
        if (a11yService == null) {
            cancelAttach()
            stopListeners()
            val c = cover
            if (c != null) c.detachCover()
            cover = null
            service = null
            binder = null
            return
        }

        // With force false an existing cover is reused unless the service instance changed since
        // it was built.
        val view = cover2(a11yService, force = false)
        // Read before attaching, so the ReleaseFlags request below fires only on the transition
        // from detached to attached.
        val wasAttached = view.isAttached()
        if (!wasAttached) {
            // On failure the feeds are stopped so nothing writes into an unattached view, and
            // retryAttach queues the next attempt; a toast is shown on every failed call of this
            // method.
            val attached = view.attachCover()
            if (!attached) {
                val err = view.errMsg().ifBlank { "unknown" }
                lastError = err
                Log.w(TAG, "applyPolicy attach failed: $err")
                UiNotifier.toast("顶栏挂载失败：$err")
                stopListeners()
                retryAttach()
                return
            }
        }
        // Success resets both retry stages, so a later failure starts again from the first 400 ms
        // retry.
        cancelAttach()

        // 仅在由未挂载变为已挂载时调用一次
        if (!wasAttached) {
            ReleaseFlags.request()
        }

        // The allowed check already passed, so this is effectively "not suppressed by
        // DeviceFeatureFlags".
        val coverVisible = shouldShowCover(context)

        // Runs on every apply: the base feeds subscribe only once because of the started flag,
        // while sensors and the status controller are re-synced each time.
        startListeners(a11yService)
        view.setCoverVisible(coverVisible)
        if (coverVisible) {
            // 强制刷新一次顶栏数据
            view.refreshCover()
            // 把各数据源的当前值补发到顶栏
            val gpsAvailable = GpsStateHub.gpsAvailable()
            // Current values are written straight into the view so a newly shown cover does not
            // wait for the next change event from each source.
            view.setGpsAvailable(gpsAvailable)
            view.getGpsIcon()?.alpha = if (gpsAvailable) 1f else 0.3f
            val btState = BluetoothStatus.state()
            view.setBlueToothState(btState)
            view.updateBluetoothIcon(btState)
            val wifiSnap = WifiStatus.currentSnapshot()
            view.setWifiSnapshot(wifiSnap)
            view.updateSignalIcon(wifiSnap)
            val w = WeatherStatus.getWeatherReading()
            view.setWeatherReading(w)
            view.updateWeatherIcon(view.getWeatherIcon(), view.getWeatherText(), w)
            // PM2.5 / 行车记录 / SD 卡
            if (pm25Listening) {
                val indoor = Pm2p5StateBus.getIndoor()
                val outdoor = Pm2p5StateBus.getOutdoor()
                // Indoor goes to pm25Value and outdoor to pm25Grade, the same mapping pm25Listener
                // uses.
                view.pm25Value = indoor
                view.pm25Grade = outdoor
                view.getPm25Text()?.let { view.setPm25Text(it, indoor, outdoor) }
            }
            if (dvrListening) {
                val rec = DvrStatus.getRecording()
                view.setDvrRecording(rec)
                view.updateDvrIcon(rec)
            }
            if (sdCardListening) {
                val present = SdCardStatus.getPresent()
                view.setSdCardPresent(present)
                view.updateSdCardIcon(present)
            }
            // 海拔 / 坡度
            if (altitudeListening) {
                val m = AltitudeStatus.getMeters()
                view.setAltitudeValue(m)
                view.getAltitudeText()?.let { view.setAltitudeText(it, m) }
            }
            if (slopeListening) {
                val deg = SlopeStateBus.getDegrees()
                view.setSlopeValue(deg)
                view.getSlopeText()?.let { view.setSlopeText(it, deg) }
            }
            // 发动机数据：读取失败或超出 0..8000 时不显示
            if (rpmListening) {
                val snap = EngineStateMonitor.getSnapshot()
                // Example: rpm 2500 with no read failure shows 2500; rpm 9000, rpm -1 or
                // engineReadFail true all give null, which clears the value and its text.
                val valid = !snap.engineReadFail && snap.rpm in 0..8000
                val litre = if (valid) snap.rpm else null
                view.setFuelLevelValue(litre)
                view.getFuelLevelText()?.let { view.setFuelLevelText(it, litre) }
            }
            // The controller refreshes after the direct writes, and only if startListeners has
            // created it.
            binder?.refreshAll()
        }

        // These values are only logged; featureSuppressed is read again here apart from
        // shouldShowCover.
        val featureSuppressed = DeviceFeatureFlags.isSuppressed(context)
        val currentPackage = DeviceFeatureFlags.getCurrentPackage()
        // A null current package counts as the launcher's own package.
        val isOurPkg = (currentPackage == null ||
            currentPackage == "com.fenvevia.qiangu.launcher")
        // Only an explicit true counts; null or false give fsHide false.
        val fsHide = NavBarProbe.lastCustomNav == true
        Log.i(
            TAG,
            "policy show=$coverVisible suppress=$featureSuppressed ownPkg=$isOurPkg fsHide=$fsHide",
        )
    }

    fun scheduleApply(context: Context) {
        // Runs inline when already on the main looper, otherwise posts, so applyPolicyNow always
        // runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyPolicyNow(context)
        } else {
            mainHandler.post { applyPolicyNow(context) }
        }
    }

    // 在主线程立即应用策略：顶栏已挂载时只更新显隐与背景，否则走完整的 applyPolicy
    fun applyPolicyNow(context: Context) {
        // The `!!` makes a context whose applicationContext is null throw here.
        val appCtx = context.applicationContext!!
        // When the cover is not allowed or the service is gone, the full applyPolicy does the
        // teardown.
        if (!isCoverAllowed(appCtx)) {
            applyPolicy(appCtx)
            return
        }
        val a11y = LauncherNavBarAccessibilityService.instance ?: run {
            applyPolicy(appCtx)
            return
        }
        val view = cover
        // Fast path for an attached cover: it re-syncs listeners, visibility and background only,
        // with no reattach and no data replay.
        if (view != null && view.isAttached()) {
            val show = shouldShowCover(appCtx)
            startListeners(a11y)
            view.setCoverVisible(show)
            if (show) {
                // The background is rebuilt against the cover's own context each time the cover is
                // shown on this path.
                view.getCoverView()?.setBackground(BrightnessController.buildBackground(view.getContext()))
            }
            return
        }
        applyPolicy(appCtx)
    }

    fun scheduleRetry() {
        // Always posted, even from the main thread; each call counts as one more attempt in
        // retryAttach's counters.
        mainHandler.post { retryAttach() }
    }

    fun isCoverVisible(): Boolean {
        val c = cover ?: return false
        // A view that has not been laid out reports width 0, so an attached but unmeasured cover
        // counts as not visible.
        return c.isAttached() && (c.getCoverView()?.width ?: 0) > 0
    }

    /** Applies the policy again, for [context] or, without one, for the accessibility service. */
    fun refresh(context: Context? = null) {
        // Falls back to the service instance as the context; when both are null nothing is
        // scheduled.
        val ctx = context ?: LauncherNavBarAccessibilityService.instance ?: return
        scheduleApply(ctx)
    }

    /** The cover stands in for the system status bar: it should show and is attached. */
    fun isActive(context: Context): Boolean = shouldShowCover(context) && cover?.isAttached() == true

    /** Follows a change of the custom nav state seen by [service]. */
    fun update(service: AccessibilityService) {
        // Only schedules a policy pass; the service's own state is read there, not here.
        scheduleApply(service)
    }

    /** Shows or hides the attached cover of [service]; it shows only where the policy allows. */
    fun setVisible(service: AccessibilityService, visible: Boolean) {
        // Calls from any service other than the one holding the cover are ignored.
        if (this.service !== service) return
        // Asking for visible still hides the cover when shouldShowCover is false.
        cover?.setCoverVisible(visible && shouldShowCover(service))
    }

    /** Hides the cover without detaching it. */
    fun hide() {
        // The view and all subscriptions stay in place; the next policy pass can show the cover
        // again.
        cover?.setCoverVisible(false)
    }

    fun refreshBackground() {
        // Off the main thread it re-posts itself, so the view is only touched on the main looper;
        // a detached cover is left unchanged.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val c = cover ?: return
            if (c.isAttached()) {
                c.getCoverView()?.setBackground(BrightnessController.buildBackground(c.getContext()))
            }
        } else {
            mainHandler.post { refreshBackground() }
        }
    }

    // 单次挂载失败后 400ms 的延迟重试
    private val attachRetry = GearboxTaskRunner(26)

    // 主重试次数用尽后，按 retryDelays 的间隔退避补挂
    private val delayedAttach = AttachRetryTask(2)

    /**
     * Unlike scheduleApply this always posts and runs the full applyPolicy with the application
     * context.
     */
    fun scheduleAttach(context: Context) {
        val appCtx = context.applicationContext
        mainHandler.post { applyPolicy(appCtx) }
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // The `!!` makes a context with no application context throw before anything is stored.
        val appCtx = context.applicationContext!!
        // 会员边界：仅已解锁时允许真正开启
        val effective = enabled && LicenseManager.isAppUnlocked(appCtx)
        // Example: enabled true while LicenseManager reports locked gives effective false; false
        // is stored and the warning is logged.
        if (enabled && !effective) {
            Log.w(TAG, "enable blocked: membership locked")
        }
        // The stored value is the effective one, so a locked app never persists true;
        // isCoverAllowed still checks the license on every read.
        appCtx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_COVER_ENABLED, effective).apply()
        // Clearing the BrightnessController cache means a later enable starts from a freshly built
        // background.
        if (!effective) {
            // 关闭时清掉 BrightnessController 的缓存
            BrightnessController.reset()
            BrightnessController.setCachedValue(null)
            BrightnessController.setCachedBackground(null)
        }
        Log.i(TAG, "enabled=$effective")
        UiNotifier.toast("自定义顶栏开关=$effective")
        // 无论开还是关都通知系统栏策略
        SystemBarPolicy.applyPolicyForApp(appCtx)
        // 同步 MainActivity 的系统栏样式
        val wrapper = LauncherHelper.getMainActivity()
        // The style is only applied to a live activity; a finishing or destroyed one is skipped.
        if (wrapper != null && !wrapper.isFinishing && !wrapper.isDestroyed) {
            LauncherSystemBars.applySystemBarStyle(wrapper)
        }
        // After the panel style, scheduleRetry posts retryAttach rather than applyPolicy; the
        // traffic light state is synced last.
        PanelController.applyWindowStyle()
        scheduleRetry()
        TrafficLightController.syncState(appCtx)
    }

    // ── attach / detach ──

    fun attachCover(service: AccessibilityService, force: Boolean) {
        // Same teardown as applyPolicy's policy-off path, with a log line.
        if (!isCoverAllowed(service)) {
            cancelAttach()
            stopListeners()
            val c = cover
            if (c != null) c.detachCover()
            cover = null
            this.service = null
            binder = null
            Log.i(TAG, "cover off")
            return
        }
        // With force true the current cover and controller are discarded and a new view is built
        // for this service.
        val view = cover2(service, force)
        // Captured first so the toast and ReleaseFlags request at the end fire only when the cover
        // was not attached before.
        val wasAttached = view.isAttached()
        // attachCover is called even when the view already reports attached; a false result from
        // it always goes down the retry path.
        if (!view.attachCover()) {
            val msg = view.errMsg().ifBlank { "unknown" }
            lastError = msg
            Log.w(TAG, "cover attach failed: $msg")
            if (wasAttached) {
                // 已显示过：不提示，直接重试
                retryAttach()
            } else {
                // 首次就挂不上：提示一次原因后重试
                UiNotifier.toast("顶栏挂载失败：$msg")
                retryAttach()
            }
            return
        }
        // Success resets both retry stages.
        cancelAttach()
        // The application context is used for the policy checks and the posted notification task.
        val appCtx = service.applicationContext
        // 挂载成功后按策略恢复显隐
        val c = cover
        // Reads the field again; it is the same view unless it was replaced meanwhile.
        if (c != null && c.isAttached()) {
            val show = shouldShowCover(appCtx)
            c.setCoverVisible(show)
            if (show) {
                c.refreshCover()
            }
        }
        // Posted, so the notification task runs after this attach pass returns on the main loop.
        mainHandler.post { ItemClickTask.showCheckNotesNotification(service, appCtx) }
        // 仅在由未挂载变为已挂载时执行
        if (!wasAttached) {
            UiNotifier.toast("自定义顶栏已显示")
            ReleaseFlags.request()
        }
    }

    /** Attaches the cover of [service]; with [force] a new cover replaces the current one. */
    fun show(service: AccessibilityService, force: Boolean) = attachCover(service, force)

    /** Stops every feed of the cover (see [stopListeners]). */
    fun unregisterCallbacks() = stopListeners()

    /**
     * Both Runnables are removed, so neither a pending quick retry nor a pending backoff attempt
     * fires after a success or a teardown.
     */
    fun cancelAttach() {
        attachRetries = 0
        attachBackoffIndex = 0
        mainHandler.removeCallbacks(attachRetry)
        mainHandler.removeCallbacks(delayedAttach)
    }

    // 先以 400ms 间隔重试 MAX_ATTACH_RETRIES 次，用尽后按 retryDelays 退避补挂，
    // 退避也用尽时提示最后一次的错误
    fun retryAttach() {
        // Trace: calls 1 to 12 each queue attachRetry 400 ms later and show the count; call 13
        // queues delayedAttach after 1.5 s, call 14 after 3 s, call 15 after 6 s; call 16 only
        // shows the final toast, and nothing more is queued until cancelAttach resets the
        // counters.
        if (attachRetries >= MAX_ATTACH_RETRIES) {
            Log.w(TAG, "attach retry exhausted")
            if (attachBackoffIndex >= retryDelays.size) {
                UiNotifier.toast("顶栏补挂也用尽 last=$lastError")
                return
            }
            val delay = retryDelays[attachBackoffIndex]
            attachBackoffIndex += 1
            // The pending backoff attempt is removed before posting, so at most one delayed
            // attempt is queued.
            mainHandler.removeCallbacks(delayedAttach)
            mainHandler.postDelayed(delayedAttach, delay)
            return
        }
        attachRetries += 1
        // Same for the quick retry: a new call replaces the pending one instead of adding a
        // second.
        mainHandler.removeCallbacks(attachRetry)
        mainHandler.postDelayed(attachRetry, 400L)
        Log.i(TAG, "attach retry #$attachRetries in 400ms")
        UiNotifier.toast("顶栏重试 #$attachRetries")
    }

    // ── 广播触发重建 ──

    fun scheduleRebuild(context: Context) {
        // On the main loop an attached cover that fails isAttachedHealthily is detached, but the
        // field keeps the view, so applyPolicy's cover2 reuses that object and attaches it again.
        mainHandler.post {
            val c = cover
            if (c != null && c.isAttached()) {
                if (!c.isAttachedHealthily()) {
                    c.detachCover()
                }
            }
            applyPolicy(context)
        }
    }

    // ── 快捷开关判定 ──

    fun isCoverEnabledPref(context: Context): Boolean =
        context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean(KEY_COVER_ENABLED, false)

    /**
     * Both the stored switch (false when never written) and the license must hold; the license is
     * checked on every call, not cached.
     */
    fun isCoverAllowed(context: Context): Boolean =
        isCoverEnabledPref(context) && LicenseManager.isAppUnlocked(context)

    /** The cover is switched on and the app unlocked, as the nav bar's state checks ask it. */
    fun isEnabled(context: Context): Boolean = isCoverAllowed(context)

    /**
     * Shown only when allowed and DeviceFeatureFlags does not suppress it.
     */
    fun shouldShowCover(context: Context): Boolean {
        if (!isCoverAllowed(context)) return false
        return !DeviceFeatureFlags.isSuppressed(context)
    }

    // ── 核心服务可用性联动 ──

    fun markCoreReady(context: Context) {
        // Runs the checks only until the latch is set; the core must be enabled in
        // VehicleControlGate and reported usable by AcCoreServiceLauncher.
        if (coreUsable) return
        val app = context.applicationContext
        if (!VehicleControlGate.isCoreEnabled(app)) return
        if (!AcCoreServiceLauncher.isUsableCoreUp()) return
        coreUsable = true
        coreUp = true
    }

    // 按显示项开关启停各传感器监听：开启时订阅并回填当前值，关闭时解绑并清空显示
    fun syncSensors(context: Context) {
        // This local shadows the field: it is true once markCoreReady has run successfully, or
        // whenever the core is disabled, so with the core off the core-backed sensors follow only
        // their display switch.
        val coreUsable = coreUp || !VehicleControlGate.isCoreEnabled(context)

        // PM2.5：仅在核心服务可用且显示项开启时监听
        val pmWanted = coreUsable && DisplayItemVisibility.isItemEnabled(
            context, SensorType.PM25
        )
        // Acts only on a change, so repeated calls with unchanged settings do nothing; acquire
        // comes before addListener, and release after removeListener.
        if (pmWanted != pm25Listening) {
            if (pmWanted) {
                pm25Listening = true
                Pm2p5StateBus.acquire(context)
                Pm2p5StateBus.addListener(pm25Listener)
                // 开启时立即回填总线缓存值
                cover?.let {
                    val ind = Pm2p5StateBus.getIndoor()
                    val out = Pm2p5StateBus.getOutdoor()
                    it.pm25Value = ind
                    it.pm25Grade = out
                    it.getPm25Text()?.let { tv -> it.setPm25Text(tv, ind, out) }
                }
            } else {
                pm25Listening = false
                Pm2p5StateBus.removeListener(pm25Listener)
                Pm2p5StateBus.release()
                cover?.let {
                    it.pm25Value = null
                    it.pm25Grade = null
                    it.getPm25Text()?.let { tv -> it.setPm25Text(tv, null, null) }
                }
            }
        }

        // 行车记录：只看显示项开关，首个订阅者注册核心通知监听
        val dvrWanted = DisplayItemVisibility.isItemEnabled(
            context, SensorType.DVR
        )
        // DVR is not gated on the core state, only on its display switch.
        if (dvrWanted != dvrListening) {
            if (dvrWanted) {
                dvrListening = true
                DvrStatus.appContext = context.applicationContext
                // The previous count being 0 marks the first subscriber: the hub listener is added
                // at most once through compareAndSet, and AttachRetryTask(5) runs on DVR's
                // executor.
                if (DvrStatus.refCount.getAndIncrement() == 0) {
                    if (DvrStatus.hubRegistered.compareAndSet(false, true)) {
                        CoreNotificationHub.addListener(DvrStatus.hubListener)
                    }
                    DvrStatus.executor.execute(AttachRetryTask(5))
                }
                // addIfAbsent keeps the listener single even if the flag and list get out of step.
                DvrStatus.listeners.addIfAbsent(dvrListener)
                val rec = DvrStatus.getRecording()
                // The posted replay carries the value read now; the direct write below reads it
                // again, so the cover gets the current value at once and once more on the next
                // loop turn.
                mainHandler.post { dvrListener(rec) }
                cover?.let {
                    val r = DvrStatus.getRecording()
                    it.setDvrRecording(r)
                    it.updateDvrIcon(r)
                }
            } else {
                dvrListening = false
                DvrStatus.listeners.remove(dvrListener)
                // DVR's count is released inside releaseListener, unlike SD card and altitude,
                // which decrement inline here.
                DvrStatus.releaseListener()
                cover?.let { it.setDvrRecording(false); it.updateDvrIcon(false) }
            }
        }

        // SD 卡：监听存储挂载广播
        val sdWanted = DisplayItemVisibility.isItemEnabled(
            context, SensorType.SD_CARD
        )
        if (sdWanted != sdCardListening) {
            if (sdWanted) {
                sdCardListening = true
                SdCardStatus.appContext = context.applicationContext
                // First subscriber: a leftover receiver is unregistered, mount state is re-read,
                // and a fresh receiver is registered for the media actions; the "file" data scheme
                // is needed because these broadcasts carry a file: URI and would not match a
                // filter without it.
                if (SdCardStatus.refCount.getAndIncrement() == 0) {
                    SdCardStatus.appContext?.let { app ->
                        SdCardStatus.receiver?.let { old ->
                            runCatching { app.unregisterReceiver(old) }
                        }
                        SdCardStatus.receiver = null
                        SdCardStatus.updateMountState()
                        val receiver = MultiEventReceiver(5)
                        SdCardStatus.receiver = receiver
                        val filter = IntentFilter().apply {
                            addAction(Intent.ACTION_MEDIA_MOUNTED)
                            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                            addAction(Intent.ACTION_MEDIA_REMOVED)
                            addAction(Intent.ACTION_MEDIA_EJECT)
                            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
                            addDataScheme("file")
                        }
                        runCatching {
                            // ContextCompat.registerReceiver is tried first. If it throws, the
                            // plain registerReceiver is used, and a failure there is swallowed
                            // too, so the item can end up with no receiver and no error.
                            ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
                        }.onFailure {
                            runCatching { app.registerReceiver(receiver, filter) }
                        }
                        Log.i("StatusBarSdCard", "listening media mount")
                    }
                }
                // The listener is added and the current state replayed whether or not this call
                // registered the receiver.
                SdCardStatus.listeners.addIfAbsent(sdCardListener)
                val present = SdCardStatus.getPresent()
                mainHandler.post { sdCardListener(present) }
                cover?.let {
                    val p = SdCardStatus.getPresent()
                    it.setSdCardPresent(p)
                    it.updateSdCardIcon(p)
                }
            } else {
                sdCardListening = false
                SdCardStatus.listeners.remove(sdCardListener)
                // Decrement clamped at zero: from 1 it reaches 0 and unregisters; from 0 it stays
                // 0 and also runs the unregister and clears the context.
                if (SdCardStatus.refCount.updateAndGet { (it - 1).coerceAtLeast(0) } <= 0) {
                    SdCardStatus.appContext?.let { app ->
                        SdCardStatus.receiver?.let { r ->
                            runCatching { app.unregisterReceiver(r) }
                        }
                    }
                    SdCardStatus.receiver = null
                    SdCardStatus.appContext = null
                }
                cover?.let { it.setSdCardPresent(false); it.updateSdCardIcon(false) }
            }
        }

        // 海拔
        val altWanted = if (coreUsable) DisplayItemVisibility.isItemEnabled(
            context, SensorType.ALTITUDE
        ) else false
        // Altitude is gated on the core like PM2.5; the first subscriber calls
        // AltitudeStatus.start.
        if (altWanted != altitudeListening) {
            if (altWanted) {
                altitudeListening = true
                AltitudeStatus.appContext = context.applicationContext
                if (AltitudeStatus.refCount.getAndIncrement() == 0) {
                    AltitudeStatus.start()
                }
                AltitudeStatus.listeners.addIfAbsent(altitudeListener)
                val m = AltitudeStatus.getMeters()
                mainHandler.post { altitudeListener(m) }
                cover?.let {
                    val mPost = AltitudeStatus.getMeters()
                    it.setAltitudeValue(mPost)
                    it.getAltitudeText()?.let { tv -> it.setAltitudeText(tv, mPost) }
                }
            } else {
                altitudeListening = false
                AltitudeStatus.listeners.remove(altitudeListener)
                if (AltitudeStatus.refCount.updateAndGet { (it - 1).coerceAtLeast(0) } <= 0) {
                    // compareAndSet makes the receiver unregister happen at most once even if the
                    // count reaches zero more than once.
                    if (AltitudeStatus.registered.compareAndSet(true, false)) {
                        AltitudeStatus.appContext
                            ?.let { ctx -> runCatching { ctx.unregisterReceiver(AltitudeStatus.receiver) } }
                    }
                    AltitudeStatus.appContext = null
                }
                cover?.let {
                    it.setAltitudeValue(null)
                    it.getAltitudeText()?.let { tv -> it.setAltitudeText(tv, null) }
                }
            }
        }

        // 坡度
        val slopeWanted = if (coreUsable) DisplayItemVisibility.isItemEnabled(
            context, SensorType.SLOPE
        ) else false
        // Slope uses the bus's own acquire/release counting, like PM2.5.
        if (slopeWanted != slopeListening) {
            if (slopeWanted) {
                slopeListening = true
                SlopeStateBus.acquire(context)
                SlopeStateBus.addListener(slopeListener)
                cover?.let {
                    val deg = SlopeStateBus.getDegrees()
                    it.setSlopeValue(deg)
                    it.getSlopeText()?.let { tv -> it.setSlopeText(tv, deg) }
                }
            } else {
                slopeListening = false
                SlopeStateBus.removeListener(slopeListener)
                SlopeStateBus.release()
                cover?.let {
                    it.setSlopeValue(null)
                    it.getSlopeText()?.let { tv -> it.setSlopeText(tv, null) }
                }
            }
        }

        // 发动机数据：走 EngineStateMonitor 的回调
        val rpmWanted = if (coreUsable) DisplayItemVisibility.isItemEnabled(
            context, SensorType.ENGINE_RPM
        ) else false
        // EngineStateMonitor.start and stop run on each switch; the first callback is posted on
        // the monitor's own handler.
        if (rpmWanted != rpmListening) {
            if (rpmWanted) {
                rpmListening = true
                EngineStateMonitor.start(context)
                EngineStateMonitor.callbacks.addIfAbsent(rpmCallback)
                EngineStateMonitor.mainHandler.post { rpmCallback() }
                // Read once here for the direct write; rpmCallback reads the snapshot again when
                // it runs.
                val snap = EngineStateMonitor.getSnapshot()
                cover?.let {
                    val valid = !snap.engineReadFail && snap.rpm in 0..8000
                    val litre = if (valid) snap.rpm else null
                    it.setFuelLevelValue(litre)
                    it.getFuelLevelText()?.let { tv -> it.setFuelLevelText(tv, litre) }
                }
            } else {
                rpmListening = false
                EngineStateMonitor.callbacks.remove(rpmCallback)
                EngineStateMonitor.stop()
                cover?.let {
                    it.setFuelLevelValue(null)
                    it.getFuelLevelText()?.let { tv -> it.setFuelLevelText(tv, null) }
                }
            }
        }
    }

    // ── 监听器 ──

    fun startListeners(context: Context) {
        // The base feeds subscribe only on the first call after a stop; later calls skip to the
        // core check and sensor sync.
        if (!started) {
            started = true

            // GPS：监听定位开关变化
            GpsStateHub.appContext = context.applicationContext
            // First subscriber: any stale receiver is dropped and the cached state cleared before
            // registering for the location provider and mode broadcasts.
            if (GpsStateHub.refCount.getAndIncrement() == 0) {
                GpsStateHub.appContext?.let { app ->
                    GpsStateHub.receiver?.let { r ->
                        runCatching { app.unregisterReceiver(r) }
                    }
                    GpsStateHub.receiver = null
                    GpsStateHub.clearState()
                    val receiver = MultiEventReceiver(4)
                    GpsStateHub.receiver = receiver
                    val filter = IntentFilter().apply {
                        addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
                        addAction(LocationManager.MODE_CHANGED_ACTION)
                    }
                    runCatching {
                        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
                    }.onFailure {
                        // 兼容注册失败时退回普通注册
                        runCatching { app.registerReceiver(receiver, filter) }
                    }
                    Log.i("StatusBarGps", "listening gps providers")
                }
            }
            GpsStateHub.listeners.addIfAbsent(gpsListener)
            // 补发当前值
            val gpsAvailable = GpsStateHub.gpsAvailable()
            // Replayed through the handler so the listener runs on the main looper.
            mainHandler.post { gpsListener(gpsAvailable) }

            // 档位状态 → 蓝牙图标
            BluetoothStatus.appContext = context.applicationContext
            // BluetoothStatus starts listening only for the first subscriber; its state drives the
            // Bluetooth icon.
            if (BluetoothStatus.refCount.getAndIncrement() == 0) {
                BluetoothStatus.startListening()
            }
            BluetoothStatus.listeners.addIfAbsent(btGearListener)
            val gearState = BluetoothStatus.state()
            mainHandler.post { btGearListener(gearState) }

            // WiFi：广播 + 网络回调
            WifiStatus.appContext = context.applicationContext
            // First subscriber: earlier registrations are cleared and cached state reset, then a
            // broadcast receiver and a network callback are registered.
            if (WifiStatus.refCount.getAndIncrement() == 0) {
                WifiStatus.appContext?.let { app ->
                    WifiStatus.unregisterAll()
                    WifiStatus.cachedInfo = null
                    WifiStatus.resetState()
                    val receiver = MultiEventReceiver(6)
                    WifiStatus.receiver = receiver
                    val intentFilter = IntentFilter().apply {
                        addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                        addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                        addAction(WifiManager.RSSI_CHANGED_ACTION)
                    }
                    runCatching {
                        ContextCompat.registerReceiver(app, receiver, intentFilter, ContextCompat.RECEIVER_EXPORTED)
                    }.onFailure {
                        runCatching { app.registerReceiver(receiver, intentFilter) }
                    }
                    // `as?` skips the network callback when the service is not a
                    // ConnectivityManager; the broadcast receiver is still in place.
                    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    if (cm != null) {
                        WifiStatus.connectivityManager = cm
                        val callback = WifiNetworkCallback(1)
                        WifiStatus.networkCallback = callback
                        runCatching {
                            cm.registerNetworkCallback(
                                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                                callback
                            )
                        }.onFailure {
                            // If the request restricted to WiFi transport fails to register, the
                            // default-network callback is used instead.
                            runCatching { cm.registerDefaultNetworkCallback(callback) }
                        }
                    }
                    Log.i("StatusBarWifi", "listening wifi")
                }
            }
            WifiStatus.listeners.addIfAbsent(wifiStatusListener)
            val wifiSnapshot = WifiStatus.currentSnapshot()
            mainHandler.post { wifiStatusListener(wifiSnapshot) }

            // 天气
            WeatherStatus.appContext = context.applicationContext
            if (WeatherStatus.refCount.getAndIncrement() == 0) {
                WeatherStatus.start()
            }
            WeatherStatus.listeners.addIfAbsent(weatherListener)
            val weatherReading = WeatherStatus.getWeatherReading()
            mainHandler.post { weatherListener(weatherReading) }

            // 立即把当前值写到已存在的顶栏上
            cover?.let {
                val gpsA = GpsStateHub.gpsAvailable()
                it.setGpsAvailable(gpsA)
                it.getGpsIcon()?.alpha = if (gpsA) 1f else 0.3f
            }
            cover?.let {
                val btState = BluetoothStatus.state()
                it.setBlueToothState(btState)
                it.updateBluetoothIcon(btState)
            }
            cover?.let {
                val wifiSnap = WifiStatus.currentSnapshot()
                it.setWifiSnapshot(wifiSnap)
                it.updateSignalIcon(wifiSnap)
            }
            cover?.let {
                val w = WeatherStatus.getWeatherReading()
                it.setWeatherReading(w)
                it.updateWeatherIcon(it.getWeatherIcon(), it.getWeatherText(), w)
            }
        }

        // Called on every pass, so a core that becomes usable later is picked up on the next
        // startListeners.
        markCoreReady(context)

        // 其余传感器按显示项开关启停
        syncSensors(context)

        // 顶栏状态控制器：按需创建，绑定当前顶栏后启动或刷新
        cover?.let { c ->
            val bi = binder ?: StatusInfoController(context, c).also {
                // The controller is created once and reused across passes until cover2 or a
                // teardown drops it.
                binder = it
            }
            // Rebound every pass so a rebuilt cover receives the controller's output.
            bi.display = c
            // A stopped controller is started; a running one re-syncs its display listener and
            // refreshes.
            if (!bi.running) {
                bi.start()
            } else {
                bi.syncDisplayListener()
                bi.refreshState()
            }
            // This is the field, not syncSensors' local; only a running controller is enabled, and
            // nothing here disables it again.
            if (coreUsable) {
                if (bi.running) {
                    bi.setEnabled(true)
                    bi.refreshState()
                }
            } else {
                bi.refreshState()
            }
        }
    }

    fun stopListeners() {
        // 先停掉状态控制器并断开它对顶栏的引用
        val bi = binder
        // The controller is stopped and unbound even when no feed is held.
        if (bi != null) {
            bi.stop()
            bi.display = null
        }
        // Returns when nothing is held, so a repeated stop cannot decrement the shared counts
        // twice.
        if (!started && !pm25Listening && !dvrListening && !sdCardListening
            && !altitudeListening && !slopeListening && !rpmListening) return
        // Past the check the GPS, Bluetooth, WiFi and weather counts are decremented without
        // testing started; the clamp keeps them at zero or above.
        started = false

        if (pm25Listening) {
            Pm2p5StateBus.removeListener(pm25Listener)
            Pm2p5StateBus.release()
            pm25Listening = false
        }
        GpsStateHub.listeners.remove(gpsListener)
        // Count reaching zero unregisters the GPS receiver and forgets its context.
        if (GpsStateHub.refCount.updateAndGet { (it - 1).coerceAtLeast(0) } <= 0) {
            GpsStateHub.appContext?.let { app ->
                GpsStateHub.receiver?.let { r ->
                    runCatching { app.unregisterReceiver(r) }
                }
            }
            GpsStateHub.receiver = null
            GpsStateHub.appContext = null
        }

        BluetoothStatus.listeners.remove(btGearListener)
        if (BluetoothStatus.refCount.updateAndGet { (it - 1).coerceAtLeast(0) } <= 0) {
            BluetoothStatus.stopListening()
            BluetoothStatus.appContext = null
        }

        if (dvrListening) {
            DvrStatus.listeners.remove(dvrListener)
            DvrStatus.releaseListener()
            dvrListening = false
        }

        if (sdCardListening) {
            SdCardStatus.listeners.remove(sdCardListener)
            if (SdCardStatus.refCount.updateAndGet { (it - 1).coerceAtLeast(0) } <= 0) {
                SdCardStatus.appContext?.let { app ->
                    SdCardStatus.receiver?.let { r ->
                        runCatching { app.unregisterReceiver(r) }
                    }
                }
                SdCardStatus.receiver = null
                SdCardStatus.appContext = null
            }
            sdCardListening = false
        }

        WifiStatus.listeners.remove(wifiStatusListener)
        if (WifiStatus.refCount.updateAndGet { (it - 1).coerceAtLeast(0) } <= 0) {
            WifiStatus.unregisterAll()
            WifiStatus.appContext = null
        }

        WeatherStatus.listeners.remove(weatherListener)
        if (WeatherStatus.refCount.updateAndGet { (it - 1).coerceAtLeast(0) } <= 0) {
            WeatherStatus.stop()
            WeatherStatus.appContext = null
        }

        if (altitudeListening) {
            AltitudeStatus.listeners.remove(altitudeListener)
            if (AltitudeStatus.refCount.updateAndGet { (it - 1).coerceAtLeast(0) } <= 0) {
                if (AltitudeStatus.registered.compareAndSet(true, false)) {
                    AltitudeStatus.appContext
                        ?.let { ctx -> runCatching { ctx.unregisterReceiver(AltitudeStatus.receiver) } }
                }
                AltitudeStatus.appContext = null
            }
            altitudeListening = false
        }

        if (slopeListening) {
            SlopeStateBus.removeListener(slopeListener)
            SlopeStateBus.release()
            slopeListening = false
        }

        if (rpmListening) {
            rpmListening = false
            EngineStateMonitor.callbacks.remove(rpmCallback)
            EngineStateMonitor.stop()
        }
    }

    // 档位状态 → 蓝牙图标
    private val btGearListener: (BluetoothState) -> Unit = { state ->
        cover?.let {
            // Each listener reads cover when it runs, so it does nothing while there is no cover
            // and writes to a rebuilt cover without re-subscribing.
            it.setBlueToothState(state)
            it.updateBluetoothIcon(state)
        }
    }

    // GPS 可用 → 图标不透明，不可用 → 淡化
    private val gpsListener: (Boolean) -> Unit = { available ->
        cover?.let {
            it.setGpsAvailable(available)
            it.getGpsIcon()?.alpha = if (available) 1f else 0.3f
        }
    }

    // WiFi 快照 → 信号图标
    private val wifiStatusListener: (WifiState) -> Unit = { snapshot ->
        cover?.let {
            it.setWifiSnapshot(snapshot)
            it.updateSignalIcon(snapshot)
        }
    }

    // 天气数据 → 天气图标与文字
    private val weatherListener: (DesktopWeatherSnapshot) -> Unit = { reading ->
        cover?.let {
            it.setWeatherReading(reading)
            it.updateWeatherIcon(it.getWeatherIcon(), it.getWeatherText(), reading)
        }
    }

    // PM2.5 室内 / 室外值
    private val pm25Listener: (Int?, Int?) -> Unit = { indoor, outdoor ->
        cover?.let {
            // Indoor into pm25Value and outdoor into pm25Grade, matching the replay paths.
            it.pm25Value = indoor
            it.pm25Grade = outdoor
            it.getPm25Text()?.let { tv -> it.setPm25Text(tv, indoor, outdoor) }
        }
    }

    // 行车记录状态 → 图标
    private val dvrListener: (Boolean) -> Unit = { recording ->
        cover?.let {
            it.setDvrRecording(recording)
            it.updateDvrIcon(recording)
        }
    }

    // SD 卡插入 / 移除 → 图标
    private val sdCardListener: (Boolean) -> Unit = { present ->
        cover?.let {
            it.setSdCardPresent(present)
            it.updateSdCardIcon(present)
        }
    }

    // 海拔（米）
    private val altitudeListener: (Int?) -> Unit = { meters ->
        cover?.let {
            it.setAltitudeValue(meters)
            it.getAltitudeText()?.let { tv -> it.setAltitudeText(tv, meters) }
        }
    }

    // 坡度
    private val slopeListener: (Int?) -> Unit = { degrees ->
        cover?.let {
            it.setSlopeValue(degrees)
            it.getSlopeText()?.let { tv -> it.setSlopeText(tv, degrees) }
        }
    }

    // 发动机数据回调：读取失败或超出 0..8000 时不显示
    private val rpmCallback: () -> Unit = {
        cover?.let {
            // Gets no arguments; it reads the monitor's snapshot itself, e.g. engineReadFail true
            // gives null and clears the text.
            val snap = EngineStateMonitor.getSnapshot()
            val valid = !snap.engineReadFail && snap.rpm in 0..8000
            val litre = if (valid) snap.rpm else null
            it.setFuelLevelValue(litre)
            it.getFuelLevelText()?.let { tv -> it.setFuelLevelText(tv, litre) }
        }
    }

    /**
     * Returns the cover for this service, reusing the current one unless force is set or the
     * service instance changed.
     */
    fun cover2(
        service: AccessibilityService,
        force: Boolean,
    ): StatusBarCover2 {
        // 服务实例变化或强制时，丢弃旧顶栏后按当前服务重建
        val serviceChanged = cover != null && this.service !== service
        // Example: a cover built for service A and a call with service B gives serviceChanged
        // true, so A's cover is detached and a new one is built for B.
        if (force || serviceChanged) {
            if (serviceChanged) {
                UiNotifier.toast("service recreated, rebuild cover view")
            }
            // The controller is stopped and dropped so startListeners creates a new one bound to
            // the new cover.
            binder?.let {
                it.stop()
                it.display = null
            }
            binder = null
            cover?.detachCover()
            cover = null
            this.service = null
        }
        val existing = cover
        if (existing != null) return existing
        // The WindowManager comes from the service, so the overlay window belongs to the
        // accessibility service.
        val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val view = StatusBarCover2(service, wm)
        cover = view
        // The view's layout parameters are stored when the view is created and kept with it.
        coverParams = view.getParams()
        this.service = service
        return view
    }
}
