package app.update

import android.content.Intent
import android.hardware.bydauto.BYDAutoFeatureIds
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice
import app.apps.awaitMain
import app.apps.lastToastText
import app.launcher.ui.PopupController
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class PendingUpdateGearTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gearbox = BYDAutoGearboxDevice.getInstance(app)
    private val apk = "update package".toByteArray()
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response =
            if (session.uri == "/app.apk") newFixedLengthResponse(Response.Status.OK, "application/octet-stream", apk.inputStream(), apk.size.toLong())
            else newFixedLengthResponse(Response.Status.OK, "application/json",
                """{"versionCode":90001,"versionName":"9.1","url":"http://127.0.0.1:$listeningPort/app.apk","sha256":"$sha","size":${apk.size}}""")
    }.apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }

    private fun shift(gear: Int) = gearbox.postEvent(1004, BYDAutoFeatureIds.GEARBOX_AUTO_MODE_TYPE, gear, null)

    /** The screen comes on; true once every gear re-read it started has finished. */
    private fun screenOn(): Boolean {
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        return awaitMain(20_000) { Thread.getAllStackTraces().keys.none { it.name == "AppUpdateGear" } }
    }

    private fun installerStarted(): Boolean {
        var started = false
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return started
            if (intent.action == Intent.ACTION_VIEW && intent.type == "application/vnd.android.package-archive") started = true
        }
    }

    @After
    fun tearDown() {
        shift(1)
        server.stop()
        CoreTestHost.tearDown()
    }

    @Test
    fun updateDownloadedInDriveWaitsForParkBeforeScreenOnInstallsIt() {
        CoreTestHost.startAdbd(app)
        shift(4)
        // The desktop is up (its cold start keeps the context that screen-on installs with and runs
        // the day's silent check, here against no server); the update is taken in the settings.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val prefs = app.getSharedPreferences("launcher_prefs", 0)
        assertTrue(awaitMain { Thread.getAllStackTraces().keys.none { it.name == "AppUpdateSilent" } })
        val activity = Robolectric.buildActivity(SettingsPanelActivity::class.java).setup().get()
        prefs.edit()
            .putString("update_server_url", "http://127.0.0.1:${server.listeningPort}/check").commit()
        AppUpdateManager.checkAsync(activity, activity, true)
        assertTrue(awaitMain { PopupController.currentPromptDialog?.binder?.activity === activity })
        PopupController.currentPromptDialog!!.binder!!.positiveButton.performClick()

        // Downloaded in D: the user is told to park and the update stays pending.
        val parking = activity.getString(R.string.update_install_parking_required)
        assertTrue(awaitMain(30_000) { lastToastText() == parking })
        assertTrue(AppUpdateManager.pendingFile!!.exists())

        // The screen comes on while still in D: nothing is installed.
        assertTrue(screenOn())
        assertFalse(installerStarted())

        // Shifted to P, the next screen-on opens the installer.
        shift(1)
        assertTrue(screenOn())
        assertTrue(awaitMain { installerStarted() })
        assertNull(OverlayManager.overlayView)
    }
}
