/*
 * Tests AppUpdateService's check and download calls directly, without the dialog layer, against a
 * local NanoHTTPD server. checkUpdate reads the release JSON from update_server_url and returns a
 * result object. downloadAndVerify fetches the url, reports progress and checks the bytes against
 * sha256. downloadExistingAndVerify re-checks the file already downloaded. The second test covers
 * the failure results: no server URL, a withdrawn release and a checksum that does not match.
 */
package app.update

import android.os.Looper
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppUpdateServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "not really an apk".toByteArray()
    /**
     * The two %s slots are filled with base and the real digest by format in the first test; the
     * second test overwrites release with its own JSON instead.
     */
    private var release = """{"versionCode":7,"versionName":"1.7","url":"%s/app.apk","sha256":"%s","size":${apk.size}}"""

    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response =
            if (session.uri == "/app.apk") newFixedLengthResponse(Response.Status.OK, "application/octet-stream", apk.inputStream(), apk.size.toLong())
            else newFixedLengthResponse(Response.Status.OK, "application/json", release)
    }.apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
    private val base = "http://127.0.0.1:${server.listeningPort}"

    @After
    fun stopServer() = server.stop()

    private fun pointAtServer() =
        app.getSharedPreferences("launcher_prefs", 0).edit().putString("update_server_url", "$base/check").commit()

    @Test
    fun newerReleaseIsOfferedAndItsDownloadVerifies() {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        release = release.format(base, sha)
        pointAtServer()
        val found = AppUpdateService.checkUpdate(app) as AvailableResult
        assertEquals("1.7", found.info.versionName)
        val progress = ArrayList<Int>()
        val file = AppUpdateService.downloadAndVerify(app, found.info) { progress += it }
        // The main looper is idled before progress is read, so callbacks posted to it have run;
        // the last reported value must be 100.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(100, progress.last())
        assertEquals(file, AppUpdateService.downloadExistingAndVerify(app, found.info))
    }

    @Test
    fun noServerWithdrawnReleaseAndBadChecksum() {
        // No update_server_url has been stored yet at this point, and the result is compared by
        // identity with the CancelledResult object.
        assertSame(CancelledResult, AppUpdateService.checkUpdate(app))
        pointAtServer()
        release = """{"withdrawn":true}"""
        assertSame(DismissedResult, AppUpdateService.checkUpdate(app))
        // A "00" checksum cannot equal a 64-character SHA-256 hex string, so the download must
        // throw IllegalStateException and no verified file may be found afterwards, while the
        // update cache directory still exists.
        val tampered = UpdateInfo(7, "1.7", "", false, "$base/app.apk", "00", apk.size.toLong())
        assertThrows(IllegalStateException::class.java) { AppUpdateService.downloadAndVerify(app, tampered) {} }
        assertNull(AppUpdateService.downloadExistingAndVerify(app, tampered))
        assertTrue(app.cacheDir.resolve("update").isDirectory)
    }
}
