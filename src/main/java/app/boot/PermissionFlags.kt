package app.boot

/** State of the runtime-permission requests the launcher starts. */
object PermissionFlags {
    /** Set while a system permission request is out (the same flag as [mediaPending]). */
    var requesting: Boolean
        get() = mediaPending
        set(value) { mediaPending = value }
}
