package app.statusbar

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * The altitude in metres for the status-bar cover, taken from the GPS fixes. The cover counts its
 * users in [refCount]; the first one [start]s the fixes and registers [receiver] for the provider
 * switches, which starts the fixes again when GPS comes back. With no user left the next fix
 * stops the updates.
 */
object AltitudeStatus {
    @JvmField @Volatile var appContext: Context? = null
    @JvmField val refCount = AtomicInteger(0)
    @JvmField val registered = AtomicBoolean(false)
    @JvmField val listeners = CopyOnWriteArrayList<(Int?) -> Unit>()

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var meters: Int? = null

    @JvmField val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (refCount.get() > 0) requestFixes(context.applicationContext)
        }
    }

    private val fixListener = LocationListener { location: Location ->
        if (refCount.get() <= 0) {
            appContext?.getSystemService(LocationManager::class.java)?.let { stopFixes(it) }
            return@LocationListener
        }
        setMeters(if (location.hasAltitude()) location.altitude.roundToInt() else null)
    }

    fun getMeters(): Int? = meters

    fun start() {
        val app = appContext ?: return
        if (registered.compareAndSet(false, true)) {
            runCatching {
                ContextCompat.registerReceiver(
                    app, receiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                    ContextCompat.RECEIVER_EXPORTED,
                )
            }
        }
        requestFixes(app)
    }

    private fun requestFixes(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(LocationManager::class.java) ?: return
        runCatching {
            manager.removeUpdates(fixListener)
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 1f, fixListener, Looper.getMainLooper())
        }
    }

    private fun stopFixes(manager: LocationManager) {
        runCatching { manager.removeUpdates(fixListener) }
        setMeters(null)
    }

    private fun setMeters(now: Int?) {
        if (meters == now) return
        meters = now
        for (listener in listeners) mainHandler.post { listener(now) }
    }
}
