package app.boot

/** Whether the nav bar's climate block can talk to the vehicle climate. */
object NavBarSupport {

    /** Set to show the local climate controls even before the Core channel is up. */
    @Volatile @JvmField var forceLocalControl = false

    fun isNavConnected(context: android.content.Context): Boolean = NavBarAcBridge.isConnected()
}
