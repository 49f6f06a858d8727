package app.boot

/** The phase the desk panel's status line shows while the launcher's boot work runs. */
enum class BootPhase {
    IDLE,
    LOADING,
    READY,
    FAILED,
}
