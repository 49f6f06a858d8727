/*
 * Runs the update flow end to end against a local NanoHTTPD server. The server answers /app.apk
 * with fixed bytes and every other path with the JSON held in release. Each test points
 * update_server_url in launcher_prefs at the server and calls AppUpdateManager.checkAsync, then
 * waits on the main thread for the prompt dialog. It then presses a dialog button and checks
 * prefs, the started installer intent and the cached file. offer() must run before the check
 * because release starts empty. The server and CoreTestHost are torn down after each test.
 */
package app.update

import android.content.Intent
import app.apps.awaitMain
import app.launcher.ui.PopupController
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class AppUpdateManagerTest {
    private val apk = "update package".toByteArray()
    private var release = ""
    /**
     * Port 0 lets the system choose a free port, which is read back through listeningPort into
     * base; start's second argument runs the server on daemon threads.
     */
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response =
            if (session.uri == "/app.apk") newFixedLengthResponse(Response.Status.OK, "application/octet-stream", apk.inputStream(), apk.size.toLong())
            else newFixedLengthResponse(Response.Status.OK, "application/json", release)
    }.apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
    private val base = "http://127.0.0.1:${server.listeningPort}"
    /**
     * This is the lowercase hex SHA-256 of the served bytes, two characters per byte from %02x, so
     * the release advertises the checksum of exactly what /app.apk returns.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private fun offer() {
        // versionCode 90000 is asserted later in the hint and ignored prefs and in the cached file
        // name update_90000.apk.
        release = """{"versionCode":90000,"versionName":"9.0","notes":"faster","url":"$base/app.apk","sha256":"$sha","size":${apk.size}}"""
    }

    /** The update dialog of this test's own activity is up (statics keep the last test's dialog). */
    private fun offerShownOn(activity: SettingsPanelActivity): Boolean =
        PopupController.currentPromptDialog?.binder?.let {
            // Comparing the binder's activity by identity rejects a dialog left over from an
            // earlier test, and the title check tells the update prompt apart from other prompt
            // dialogs.
            it.activity === activity && it.titleView.text.toString() == activity.getString(R.string.update_dialog_title)
        } == true

    @After
    fun stopServer() {
        server.stop()
        CoreTestHost.tearDown()
    }

    @Test
    fun manualCheckOffersTheNewerReleaseAndCancelIgnoresIt() {
        offer()
        val activity = Robolectric.buildActivity(SettingsPanelActivity::class.java).setup().get()
        activity.getSharedPreferences("launcher_prefs", 0).edit().putString("update_server_url", "$base/check").commit()
        AppUpdateManager.checkAsync(activity, activity, true)
        assertTrue(awaitMain { offerShownOn(activity) })
        val dialog = PopupController.currentPromptDialog!!
        assertTrue(dialog.binder!!.messageView.text.contains("9.0"))
        assertEquals(90000, activity.getSharedPreferences("launcher_prefs", 0).getInt("update_hint_version_code", -1))

        // Cancel on an optional release: this version is not offered again by automatic checks.
        dialog.binder!!.neutralButton.performClick()
        assertEquals(90000, activity.getSharedPreferences("launcher_prefs", 0).getInt("update_ignored_version_code", -1))
        assertNull(AppUpdateManager.pendingInfo)
    }

    @Test
    fun upgradeDownloadsTheReleaseAndOpensTheInstallerOnceParked() {
        offer()
        // The install waits for P, which the vehicle core reports (the adbd stand-in starts it).
        CoreTestHost.startAdbd(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(SettingsPanelActivity::class.java).setup().get()
        activity.getSharedPreferences("launcher_prefs", 0).edit().putString("update_server_url", "$base/check").commit()
        AppUpdateManager.checkAsync(activity, activity, true)
        assertTrue(awaitMain { offerShownOn(activity) })
        PopupController.currentPromptDialog!!.binder!!.positiveButton.performClick()

        var installer: Intent? = null
        // Up to 30 seconds are allowed. Each poll takes the next started activity from the shadow
        // and keeps it only when its action is ACTION_VIEW, so any other started activity is
        // consumed and skipped.
        assertTrue(awaitMain(30_000) {
            installer = shadowOf(activity.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
            installer != null
        })
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // The download is stored under cacheDir/update, named by the offered versionCode, and its
        // bytes must equal what the server sent.
        assertArrayEquals(apk, activity.cacheDir.resolve("update/update_90000.apk").readBytes())
        assertNull(OverlayManager.overlayView)
    }
}
