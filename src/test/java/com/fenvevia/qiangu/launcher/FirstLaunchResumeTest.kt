package com.fenvevia.qiangu.launcher

import adbd.StandInAdbd
import android.os.Looper
import android.provider.Settings
import android.view.View
import app.launcher.ui.DesktopIdle
import app.launcher.ui.PopupController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** The launcher restarts after the user got past the overlay step: the guide's ADB step comes by itself. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchResumeTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopHost() = StandInAdbd.stop()

    @Test
    fun restartAfterTheOverlayStepShowsTheAdbStep() {
        // Left by the earlier run: disclaimer accepted, overlay granted (early ready), guide not done.
        DesktopIdle.prefs().edit()
            .putBoolean("disclaimer_accepted", true)
            .putBoolean("first_launch_early_ready", true)
            .putInt("post_shell_guide_step", 0)
            .commit()
        ShadowSettings.setCanDrawOverlays(true)
        // USB debugging is on; adbd has not let the launcher in yet (reaching it would count as authorised).
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun prompt() = PopupController.shownDialog?.takeIf { it.popupWindow.isShowing }?.titleView?.text?.toString()
        val deadline = System.currentTimeMillis() + 20_000L
        while (prompt() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10L)
        }
        assertEquals(main.getString(R.string.adb_dialog_title), prompt())
    }

    @Test
    fun laterOnTheConsolePromptGoesOnToTheHomeStep() {
        val main = DesktopIdle.start()
        // ADB is already authorised, so the guide stands at the console prompt.
        main.prefs().edit().putBoolean("local_adb_authorized", true).putInt("post_shell_guide_step", 2).commit()
        fun prompt() = PopupController.shownDialog?.takeIf { it.popupWindow.isShowing }?.titleView?.text?.toString()
        main.firstLaunchSetup.advanceSetup()
        DesktopIdle.drain()
        assertEquals(main.getString(R.string.virtual_key_setup_title), prompt())
        PopupController.shownDialog!!.rootView!!.findViewById<View>(R.id.btn_negative).performClick()
        DesktopIdle.drain()
        // The home step follows, which the launcher, already the default home, passes.
        assertEquals(true, main.prefs().getBoolean("first_launch_setup_complete", false))
    }
}
