package com.fenvevia.qiangu.launcher

import adbd.StandInAdbd
import android.Manifest
import app.boot.LanguageManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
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
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The start: the application ([LauncherApp]), then [MainActivity] as the HOME screen on the car's
 * wide screen. The head unit's part is played here: its adbd (stand-in) is running, the launcher
 * holds WRITE_SECURE_SETTINGS as on the car, and the system binds the accessibility service once
 * the launcher has enabled it. It prints what the desktop shows (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land")
class DesktopStartTest {
    @After
    fun stopHost() = StandInAdbd.stop()

    @Test
    fun desktopStartsFromTheApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is LauncherApp)
        // A new process: the launcher's cached preferences handle is dropped (Robolectric keeps
        // statics between tests but gives each test new preference files).
        ReflectionHelpers.setStaticField(LanguageManager::class.java, "prefs", null)
        StandInAdbd.start(app)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // The user went through the first-launch guide earlier and chose the launcher's own nav bar
        // instead of the car maker's.
        app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("disclaimer_accepted", true)
            .putBoolean("first_launch_setup_complete", true)
            .putBoolean("system_bar_prefs_v2", true)
            .putBoolean("oem_navbar_enabled", false)
            .putBoolean("custom_system_bars_enabled", true)
            .commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The program's own boot path starts the vehicle core, links the launcher to it and
        // enables the nav-bar accessibility service.
        fun serviceEnabled() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().contains(LauncherNavBarAccessibilityService::class.java.name)
        val deadline = System.currentTimeMillis() + 20_000L
        while (!(AcCoreServiceClient.getInstance().isConnected() && serviceEnabled()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10L)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The system binds the accessibility service that the launcher enabled.
        val navBar = if (serviceEnabled()) {
            val service = Robolectric.buildService(LauncherNavBarAccessibilityService::class.java).create().get()
            ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
            shadowOf(Looper.getMainLooper()).idle()
            service.navBar?.rootView
        } else null

        val b = activity.binding()
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        val cards = (0 until b.cardRow.childCount).map { b.cardRow.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE && it.id != View.NO_ID }
            .map { activity.resources.getResourceEntryName(it.id) }
        println("Desktop")
        println("  clock: ${b.tvClock.text}   date: ${b.tvDate.text}")
        println("  dock cards: $cards")
        println("  music card: " + b.tvKugouTitle.text.ifBlank { "nothing playing" })
        println("  texts: ${texts(b.rootView)}")
        println("  vehicle core: " + if (AcCoreServiceClient.getInstance().isConnected()) "connected" else "not connected")
        println("  nav bar: " + if (navBar?.isAttachedToWindow == true) "shown ${texts(navBar)}" else "not shown")

        assertTrue(activity.isReady())
        assertEquals(View.VISIBLE, b.tvClock.visibility)
        assertTrue(b.tvDate.text.isNotBlank())
        assertTrue(cards.isNotEmpty())
        assertTrue(AcCoreServiceClient.getInstance().isConnected())
        assertTrue(navBar!!.isAttachedToWindow)
    }
}
