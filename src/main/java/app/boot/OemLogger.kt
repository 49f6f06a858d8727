package app.boot

import android.content.Context
import android.util.Log

/**
 * Log of the power cycles and the OEM boot path. [quickBoot] tells whether the current cycle came
 * from a quick-boot broadcast; each cycle is counted in "oem_power_cycle_count".
 */
object OemLogger {

    private const val TAG = "OemBoot"

    @Volatile @JvmField var quickBoot = false

    fun log(event: String) {
        Log.i(TAG, event)
    }

    fun onPowerCycle(context: Context, reason: String, newCycle: Boolean) {
        val prefs = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val count = if (newCycle) prefs.getInt("oem_power_cycle_count", 0) + 1 else prefs.getInt("oem_power_cycle_count", 0)
        if (newCycle) prefs.edit().putInt("oem_power_cycle_count", count).apply()
        Log.i(TAG, "power cycle $reason new=$newCycle quickBoot=$quickBoot count=$count")
    }
}
