/*
 * Tracks whether the phone has cellular service and its signal level, for the status-bar cover's
 * cellular icon. start keeps the application context, picks a TelephonyManager and registers
 * listener for service-state and signal-strength changes. Each callback updates one of the two
 * kept values, and publish posts both to the cover on the main thread. The cover also reads
 * hasService and getLevel directly when it rebuilds its row.
 */
package app.statusbar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyManager

/**
 * The cellular service and signal level for the status-bar cover's cellular icon. [start] begins
 * once the phone-state permission is granted; each change is written to the attached cover.
 */
@Suppress("DEPRECATION")
object PhoneStateMonitor {
    @JvmField @Volatile var appContext: Context? = null
    @JvmField @Volatile var telephonyManager: TelephonyManager? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var inService = false
    @Volatile private var level = 0
    private var listening: TelephonyManager? = null

    private val listener = object : PhoneStateListener(Looper.getMainLooper()) {
        override fun onServiceStateChanged(serviceState: ServiceState?) {
            // Any state other than in service, a null state included, counts as no service.
            inService = serviceState?.state == ServiceState.STATE_IN_SERVICE
            publish()
        }

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
            // A null reading drops the level to 0.
            level = signalStrength?.level ?: 0
            publish()
        }
    }

    fun hasService(): Boolean = inService

    fun getLevel(): Int = level

    fun start(context: Context) {
        val app = context.applicationContext
        appContext = app
        // A freshly looked-up manager is preferred; when the lookup fails, the one kept from an
        // earlier start is reused, and with neither nothing is registered.
        val manager = telephonyManagerOf(app) ?: telephonyManager ?: return
        telephonyManager = manager
        startListening(manager)
    }

    fun telephonyManagerOf(context: Context?): TelephonyManager? =
        runCatching { context?.getSystemService(TelephonyManager::class.java) }.getOrNull()

    fun startListening(manager: TelephonyManager) {
        // Unregisters from the previously used manager first, so a repeated start does not leave
        // the listener registered twice.
        listening?.let { old -> runCatching { old.listen(listener, PhoneStateListener.LISTEN_NONE) } }
        listening = null
        runCatching {
            manager.listen(
                listener,
                PhoneStateListener.LISTEN_SERVICE_STATE or PhoneStateListener.LISTEN_SIGNAL_STRENGTHS,
            )
            // Set only after listen returned, so a failed registration leaves nothing to
            // unregister next time.
            listening = manager
        }
    }

    private fun publish() {
        // Both values are copied now, so the posted runnable writes the pair as of this change;
        // with no cover at run time the update is skipped.
        val service = inService
        val signal = level
        mainHandler.post { StatusBarCover.cover?.updateCellularIcon(service, signal) }
    }
}
