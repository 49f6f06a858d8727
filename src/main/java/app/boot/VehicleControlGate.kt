package app.boot

import android.content.Context

/**
 * Activation gate of the vehicle control ("车控"): until the user has applied for it and the
 * activation flow has recorded that in "vehicle_control_applied", the launcher neither starts the
 * vehicle Core nor the climate engine and keeps its apply guide. This gate only reads the record;
 * it never writes it.
 */
object VehicleControlGate {

    /** True once the record was seen; the record is not withdrawn within a process. */
    @Volatile @JvmField var ready = false

    fun isApplied(context: Context): Boolean {
        if (ready) return true
        val applied = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("vehicle_control_applied", false)
        if (applied) ready = true
        return applied
    }

    fun isEnabled(context: Context): Boolean = isApplied(context)

    fun isCoreEnabled(context: Context): Boolean = isApplied(context)

    /** Vehicle data stays locked while the vehicle control is not activated. */
    fun isLocked(context: Context): Boolean = !isApplied(context)
}
