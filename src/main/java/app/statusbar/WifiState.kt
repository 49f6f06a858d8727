package app.statusbar

/**
 * One reading of Wi-Fi for the status-bar cover: whether it is switched on, connected, the signal
 * level 0..4 and whether the connected network was validated as reaching the internet.
 */
data class WifiState(
    val enabled: Boolean,
    val connected: Boolean,
    val level: Int,
    val validated: Boolean,
)
