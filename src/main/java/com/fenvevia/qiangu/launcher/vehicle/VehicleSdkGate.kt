/*
 * Decides whether a failure, given as a message or as a throwable, comes from a missing car SDK.
 * It matches the error class names or the SDK package name in the text.
 */
package com.fenvevia.qiangu.launcher.vehicle

/** Tells whether a failure means the car SDK (android.hardware.bydauto) is absent on this unit. */
object VehicleSdkGate {

    private val MARKERS = arrayOf(
        "NoClassDefFoundError",
        "ClassNotFoundException",
        "UnsatisfiedLinkError",
        "android.hardware.bydauto",
        "android/hardware/bydauto",
    )

    @JvmStatic
    fun isMissing(error: String?): Boolean {
        if (error.isNullOrEmpty()) return false
        return MARKERS.any { error.contains(it) }
    }

    @JvmStatic
    fun isMissing(error: Throwable?): Boolean {
        var t = error
        var depth = 0
        // Follows at most 8 links of the cause chain, which also ends a chain that loops; a cause
        // counts if its type or its message matches.
        while (t != null && depth < 8) {
            if (t is NoClassDefFoundError || t is ClassNotFoundException || t is UnsatisfiedLinkError) return true
            if (isMissing(t.message)) return true
            t = t.cause
            depth++
        }
        return false
    }
}
