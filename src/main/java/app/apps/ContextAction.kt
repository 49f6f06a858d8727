/*
 * One Lambda type whose kind picks the work done for a single argument. The companion holds one
 * shared instance for each kind from 0 to 7. Kinds 0 to 3 treat the argument as a Number and
 * return its low byte as two hex digits. Every other kind casts the argument to a Context and
 * returns Unit after a license reset, a nav bar spectrum update, a sync or a dock refresh.
 */
package app.apps

import android.app.Activity
import android.content.Context
import app.boot.BootWorker
import app.boot.LauncherHelper
import app.boot.MainActivityUpdater
import app.dock.DockRefresher
import app.features.FeatureRegistry
import app.license.LicenseCache
import app.license.LicenseGate
import app.refresh.UiRefresher
import app.sync.SyncCoordinator
import com.fenvevia.qiangu.launcher.MainActivity
import kotlin.jvm.internal.Lambda

/** 以 Context 或字节为参数的一组单参回调，按 [kind] 分派。 */
class ContextAction(arity: Int, @JvmField val kind: Int) : Lambda<Any?>(arity), (Any?) -> Any? {

    /**
     * The argument is cast without a check. A non-Number for kinds 0 to 3, or a non-Context for
     * the rest, throws ClassCastException.
     */
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            // Only the low byte is kept, and Formatter prints a negative byte as unsigned. So 255
            // becomes byte -1 and prints "ff", and 300 becomes byte 44 and prints "2c".
            0 -> return "%02x".format((arg as Number).toByte())
            // Same truncation as kind 0 but with upper-case digits, so 10 gives "0A".
            1 -> return "%02X".format((arg as Number).toByte())
            2 -> return "%02x".format((arg as Number).toByte())
            3 -> return "%02x".format((arg as Number).toByte())
            4 -> {
                val context = arg as Context
                // The reset happens only when the app is locked and LicenseGate reports that a
                // reset is needed. Otherwise nothing changes.
                if (!LicenseManager.isAppUnlocked(context) && LicenseGate.needsReset(context)) {
                    val applicationContext = context.applicationContext
                    LicenseCache.clear()
                    var activity: MainActivity? = null
                    // Both slots are nulled after the cache is cleared, so nothing from before the
                    // reset is left.
                    LicenseCache.primary = null
                    LicenseCache.secondary = null
                    BootWorker.start(applicationContext)
                    // The stored activity is updated only if the reference still yields a
                    // MainActivity that is neither finishing nor destroyed. In any other case the
                    // update is skipped and the rest of the reset still runs.
                    val ref = LauncherHelper.mainActivityRef
                    if (ref != null) {
                        val candidate = ref.get() as MainActivity?
                        if (candidate != null && !candidate.isFinishing && !candidate.isDestroyed) {
                            activity = candidate
                        }
                    }
                    if (activity != null) {
                        MainActivityUpdater.update(activity)
                    }
                    // These steps run after the boot worker is started and the activity is
                    // updated: the feature reload, then the gate reset, then the UI refresh.
                    FeatureRegistry.reload()
                    LicenseGate.reset()
                    UiRefresher.refresh(applicationContext)
                }
                return Unit
            }
            5 -> {
                val context = arg as Context
                if (!LicenseManager.isAppUnlocked(context)) {
                    val applicationContext = context.applicationContext
                    // A missing preference reads as false, so the spectrum callback fires only
                    // when the app is locked and the flag was explicitly stored as true.
                    if (applicationContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                            .getBoolean("nav_bar_spectrum_enabled", false)) {
                        LauncherHelper.onNavBarSpectrumChanged()
                    }
                }
                return Unit
            }
            6 -> {
                val context = arg as Context
                SyncCoordinator.sync(context)
                return Unit
            }
            else -> {
                // Kind 7 and any kind not matched above land here.
                val context = arg as Context
                DockRefresher.refresh(context)
                return Unit
            }
        }
    }

    companion object {
        /**
         * Shared instances. LOWER_HEX, LOWER_HEX_SECOND and LOWER_HEX_THIRD give identical output.
         */
        @JvmField val LOWER_HEX = ContextAction(1, 0)
        @JvmField val UPPER_HEX = ContextAction(1, 1)
        @JvmField val LOWER_HEX_SECOND = ContextAction(1, 2)
        @JvmField val LOWER_HEX_THIRD = ContextAction(1, 3)
        @JvmField val RESET_LICENSE_STATE = ContextAction(1, 4)
        @JvmField val APPLY_NAV_BAR_SPECTRUM = ContextAction(1, 5)
        @JvmField val SYNC_STATE = ContextAction(1, 6)
        @JvmField val REFRESH_DOCK = ContextAction(1, 7)
    }
}
