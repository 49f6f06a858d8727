package app.trafficlight

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService

/**
 * Owner of the traffic-light countdown: the "traffic_light_enabled" setting starts and stops
 * [TrafficLightManager] and shows its results in the [TrafficLightOverlay] window of the
 * accessibility service. The overlay's own hide button only hides the window.
 */
object TrafficLightController {
    private const val PREFS = "launcher_prefs"
    private const val KEY_ENABLED = "traffic_light_enabled"
    private const val KEY_HIDDEN = "traffic_light_overlay_hidden"

    val mainHandler = Handler(Looper.getMainLooper())
    val handler: Handler get() = mainHandler

    /** A refresh waiting for the desktop to be ready. */
    @Volatile var pendingRefresh = false
    var pendingTask: Runnable? = null
    var stopped = true
    var view: TrafficLightOverlay? = null

    private val resultListener = object : TrafficLightManager.DisplayListener {
        override fun onResultChanged(info: DeviceInfo?) {
            if (info != null) view?.showInfo(info)
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)

    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun isActive(context: Context): Boolean = isEnabled(context)

    fun isOn(context: Context): Boolean = isEnabled(context)

    fun navigationEnabled(context: Context): Boolean = isEnabled(context)

    fun setActive(context: Context, active: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, active).apply()
        applyState(context)
    }

    fun activate(context: Context) = applyState(context)

    /** Hides (true) or shows the overlay window while the countdown keeps running. */
    fun setMuted(context: Context, muted: Boolean) {
        prefs(context).edit().putBoolean(KEY_HIDDEN, muted).apply()
        update()
    }

    fun setShowing(context: Context, showing: Boolean) = setMuted(context, !showing)

    fun refresh(context: Context) {
        pendingRefresh = false
        applyState(context)
    }

    fun syncState(context: Context) = applyState(context)

    /** Runs the countdown while enabled and location is granted; stops everything otherwise. */
    fun applyState(context: Context) {
        val app = context.applicationContext
        pendingTask?.let { mainHandler.removeCallbacks(it) }
        pendingTask = null
        if (isEnabled(app) && hasLocationPermission(app)) {
            stopped = false
            TrafficLightManager.listeners.addIfAbsent(resultListener)
            TrafficLightManager.start(app)
            update()
        } else {
            stopped = true
            TrafficLightManager.listeners.remove(resultListener)
            TrafficLightManager.stop()
            detach()
        }
    }

    /** Attaches or removes the window to match the settings; needs the accessibility service. */
    fun update() {
        val service = LauncherNavBarAccessibilityService.instance ?: return
        if (!stopped && isEnabled(service) && !prefs(service).getBoolean(KEY_HIDDEN, false)) {
            attach(service)
        } else {
            detach()
        }
    }

    fun attach(service: AccessibilityService) {
        if (view != null) return
        val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val overlay = TrafficLightOverlay(service, wm)
        if (!overlay.attach()) return
        view = overlay
        val last = TrafficLightManager.lastResult
        if (last != null) overlay.showInfo(last) else overlay.showState(DisplayStatus.WAITING_GPS)
    }

    fun detach() {
        view?.detach()
        view = null
    }
}

// Callers name the controller by its roles.
typealias TrafficLightHelper = TrafficLightController
typealias TrafficLightWindow = TrafficLightController
typealias TrafficLightState = TrafficLightController
typealias TrafficLightPrefs = TrafficLightController
typealias TrafficLightPermissions = TrafficLightController
typealias TrafficLightSupport = TrafficLightController
typealias TrafficStates = DeviceInfoFactory
