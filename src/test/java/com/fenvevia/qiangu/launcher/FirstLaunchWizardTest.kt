package com.fenvevia.qiangu.launcher

import adbd.StandInAdbd
import android.Manifest
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import app.launcher.ui.DesktopIdle
import app.launcher.ui.PopupController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/**
 * A fresh install on the head unit (USB debugging on): the user accepts the
 * disclaimer, grants the overlay permission, lets the launcher authorise local ADB and ends on the
 * desktop with the launcher's own nav bar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class FirstLaunchWizardTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopHost() = StandInAdbd.stop()

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10L)
        }
        assertTrue(what, done())
    }

    private fun prompt(): String? = PopupController.shownDialog?.takeIf { it.popupWindow.isShowing }?.titleView?.text?.toString()

    private fun press(id: Int) {
        PopupController.shownDialog!!.rootView!!.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun wizardGoesFromOverlayThroughAdbToTheDesktopWithTheLaunchersNavBar() {
        val prefs = DesktopIdle.prefs()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DesktopIdle.drain()

        // The disclaimer comes first.
        val disclaimer = ShadowDialog.getLatestDialog()
        fun buttons(v: View): List<Button> = when (v) {
            is Button -> listOf(v)
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
            else -> emptyList()
        }
        buttons(disclaimer.window!!.decorView).first { it.text == main.getString(R.string.disclaimer_accept) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The overlay notice: its button opens the system's overlay screen, where the user grants it.
        waitFor("overlay notice") { prompt() == main.getString(R.string.overlay_permission_title) }
        press(R.id.btn_positive)
        val overlayScreen = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayScreen.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(main).receiveResult(overlayScreen.intent, Activity.RESULT_CANCELED, null)

        // The ADB step follows by itself; "Switch connection mode" authorises through adbd.
        waitFor("adb step") { prompt() == main.getString(R.string.adb_dialog_title) }
        // adbd lets the launcher in once the user allows it (the stand-in takes every host, so it
        // starts here: a launcher that reached adbd earlier counts as authorised and skips the steps).
        StandInAdbd.start(app)
        press(R.id.btn_positive)
        waitFor("wizard complete") { prefs.getBoolean("first_launch_setup_complete", false) }
        assertTrue(prefs.getBoolean("local_adb_authorized", false))
        assertEquals(false, prefs.getBoolean("oem_navbar_enabled", true))
        fun serviceEnabled() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().contains(LauncherNavBarAccessibilityService::class.java.name)
        waitFor("nav-bar service enabled") { serviceEnabled() }
        val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.navBar!!.rootView!!.isAttachedToWindow)
    }
}
