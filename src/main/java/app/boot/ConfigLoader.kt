package app.boot

import android.content.Context
import app.apps.LicenseManager

/** Reads the [ClientConfig] from the launcher's settings. */
object ConfigLoader {
    private const val PREFS = "launcher_prefs"

    @JvmStatic
    val instance: ConfigLoader
        get() = this

    @JvmStatic
    fun load(context: Context): ClientConfig {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return ClientConfig(
            serverUrl = LicenseManager.serverUrl(),
            token = prefs.getString("client_token", null),
            railLayout = prefs.getString("pip_rail_order", null),
        )
    }
}
