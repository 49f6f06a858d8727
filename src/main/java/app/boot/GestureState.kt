package app.boot

/** Whether a nav-bar gesture flow is running; cleared when its permission answer arrives. */
object GestureState {
    @JvmField @Volatile var inProgress = false
}
