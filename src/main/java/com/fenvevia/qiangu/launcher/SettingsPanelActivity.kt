package com.fenvevia.qiangu.launcher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import app.boot.LauncherHelper
import app.boot.SettingsPanelAction
import app.launcher.ui.HubType
import app.savedstate.HostActivity
import java.lang.ref.WeakReference

/**
 * Hosts the settings hub in its own activity, when the launcher runs its settings as an activity
 * rather than as an overlay. The page to open comes in the SETTINGS_NAV extra as a [HubType] name.
 */
class SettingsPanelActivity : HostActivity() {
    /** The empty frame the hub is put into. */
    var panelHost: FrameLayout? = null

    /** The view behind the hub; its background is the activity's scrim. */
    var scrimView: View? = null

    var hubType: HubType = HubType.BasicHub

    var reloadPending = false
    var reopenPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentRef = WeakReference(this)
        activeInstance = currentRef
        hubType = navTarget(intent)
        val host = FrameLayout(this)
        panelHost = host
        scrimView = host
        setContentView(host)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        hubType = navTarget(intent)
        LauncherHelper.mainActivityRef?.get()?.takeIf { it.isUiReady() }?.deskPanel()?.showForNav(hubType)
    }

    override fun onStart() {
        super.onStart()
        activeInstance = WeakReference(this)
        // The hub is put into the empty host once the desktop is usable, posted because the
        // lifecycle reports STARTED only after onStart returns.
        reopenPending = true
        window.decorView.post { SettingsPanelAction(this, 4).invoke() }
    }

    override fun onResume() {
        super.onResume()
        // Back from the system's storage-access screen, the wallpaper manage dialog that waited for
        // the grant opens here: the desktop, which checks on its own resume, stays behind the hub.
        val main = LauncherHelper.mainActivityRef?.get()?.takeIf { it.isUiReady() } ?: return
        if (main.pendingManageDialog && main.wallpaperController.hasStoragePermission()) {
            main.pendingManageDialog = false
            main.wallpaperController.showManageDialog()
        }
    }

    override fun onDestroy() {
        LauncherHelper.mainActivityRef?.get()?.deskPanel()?.detachView()
        panelHost?.removeAllViews()
        if (currentRef?.get() === this) currentRef = null
        if (activeInstance?.get() === this) activeInstance = null
        super.onDestroy()
    }

    /** Redraws the page shown. */
    fun refreshPanel() {
        LauncherHelper.mainActivityRef?.get()?.takeIf { it.isUiReady() }?.deskPanel()?.reloadIfNeeded()
    }

    /** Builds the hub again from an empty host, e.g. after a language change. */
    fun reloadPanel() {
        LauncherHelper.mainActivityRef?.get()?.deskPanel()?.detachView()
        panelHost?.removeAllViews()
        reopenPending = true
        SettingsPanelAction(this, 4).invoke()
    }

    fun bringToFront() {
        startActivity(
            Intent(this, SettingsPanelActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }

    fun closePanel() {
        finish()
    }

    private fun navTarget(intent: Intent?): HubType {
        val name = intent?.getStringExtra(EXTRA_SETTINGS_NAV) ?: return HubType.BasicHub
        return HubType.entries.firstOrNull { it.name == name } ?: HubType.BasicHub
    }

    companion object {
        const val EXTRA_SETTINGS_NAV = "com.fenvevia.qiangu.launcher.extra.SETTINGS_NAV"

        @JvmField var currentRef: WeakReference<SettingsPanelActivity>? = null
        @JvmField var activeInstance: WeakReference<SettingsPanelActivity>? = null
    }
}
