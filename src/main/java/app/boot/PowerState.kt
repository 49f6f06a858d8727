package app.boot

/** Vehicle power state as the boot broadcasts report it. */
enum class PowerState { AWAKE, SLEEPING }
