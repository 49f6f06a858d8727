package app.boot

/**
 * The client's settings for the membership server: its address, the client token the server
 * issued (empty until then) and the PiP rail's stored order.
 */
data class ClientConfig(
    val serverUrl: String?,
    val token: String?,
    val railLayout: String?,
)
