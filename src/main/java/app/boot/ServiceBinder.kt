package app.boot

import android.content.Context
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A deferred bind to the vehicle Core service ([ProcessStateCheck] kind 0): a bind runs only for
 * the newest [generation] and while not [cancelled]; [pending] is set while one waits.
 */
object ServiceBinder {
    @JvmField val generation = AtomicInteger(0)
    @JvmField val cancelled = AtomicBoolean(false)
    @JvmField val pending = AtomicBoolean(false)

    /** The Core's binder can be resolved on this unit. */
    fun isAvailable(context: Context): Boolean = AcCoreServiceLauncher.isCoreBinderAvailable()

    /** Connects the Core client; [announce] lets the round tell the rest of the app. */
    fun connect(context: Context, announce: Boolean) {
        pending.set(false)
        CoreConnector.connect(context, reason = "service-binder", shouldListenGlobal = announce)
    }
}

/** Watches the vehicle Core for readiness ([ProcessStateCheck] kinds 1 and 2). */
object ServiceMonitor {
    @JvmField val generation = AtomicInteger(0)

    /** What shows the Core's state reads it again. */
    fun refresh(context: Context) {
        CoreConnector.notifyCoreState(context.applicationContext)
    }

    fun isReady(context: Context): Boolean = AcCoreServiceLauncher.isUsableCoreUp()
}
