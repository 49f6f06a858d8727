package app.boot

/**
 * Gate that an automation hands to the AC write chains of [NavBarAcBridge]: before a final write
 * the chain asks [isOpen], and false cancels the write (null means no opinion).
 */
fun interface ThemeCallback {
    fun isOpen(): Boolean?
}
