package app.launcher.ui

import android.view.LayoutInflater
import app.boot.AppContextHolder
import app.boot.LauncherHelper
import com.fenvevia.qiangu.launcher.R

/**
 * Prepares the settings hub before it first opens: the hub layout is inflated once, off the main
 * thread, in the localized context, so its classes and resources are loaded when the hub shows.
 */
object PanelWarmer {
    @Volatile private var warmed = false

    fun warmUp() {
        if (warmed) return
        val activity = LauncherHelper.getMainActivity() ?: return
        warmed = true
        val context = AppContextHolder.localizedContext(activity.applicationContext)
        runCatching {
            BackgroundExecutors.primaryExecutor.execute {
                runCatching { LayoutInflater.from(context).inflate(R.layout.settings_item_hub, null) }
            }
        }.onFailure { warmed = false }
    }

    fun prepare() = warmUp()
}

/** The settings hub preparation, which some callers name HubPanels. */
typealias HubPanels = PanelWarmer
