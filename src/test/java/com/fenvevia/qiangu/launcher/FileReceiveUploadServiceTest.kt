/*
 * Drives the file-receive upload service end to end over real loopback HTTP. Setup sets the port
 * property, asks LauncherHelper to start the receiver, and hands the recorded start intent to a
 * Robolectric controller that creates and starts the service. Tests read the session token from
 * launcher_prefs and post multipart forms through upload, which WallpaperUploadServiceTest also
 * uses. The port property must be set before the service is created, and it is cleared only after
 * destroy, so each test gets its own server on a newly chosen port.
 */
package com.fenvevia.qiangu.launcher

import android.content.Context
import android.os.Looper
import android.util.Base64
import app.boot.LauncherHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class FileReceiveUploadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed right away and only the
     * number is kept for the service to use.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var controller: ServiceController<FileReceiveUploadService>

    @Before
    fun startReceiving() {
        System.setProperty(FileReceiveUploadService.PORT_PROPERTY, port.toString())
        // The desktop's receive switch starts the service; the system then runs it.
        LauncherHelper.startReceiver(app)
        // Under Robolectric a start request is only recorded, so the intent is taken from the
        // shadow to build the service with the same extras the desktop switch sends.
        val started = shadowOf(app).nextStartedService
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        controller = Robolectric.buildService(FileReceiveUploadService::class.java, started).create().startCommand(0, 1)
    }

    @After
    fun stop() {
        controller.destroy()
        System.clearProperty(FileReceiveUploadService.PORT_PROPERTY)
    }

    @Test
    fun fileUploadedOverHttpLandsInTheReceiveFolder() {
        // The token is read only after startCommand has run; the !! fails the test if no token was
        // stored.
        val token = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getString("file_receive_session_token", null)!!
        val (status, body) = upload(port, token, "报告 1.txt", "hello car")
        assertEquals(200, status)
        assertTrue(body, body.contains("\"ok\":true"))

        val saved = File(LauncherHelper.getFileReceiveDir(app), "报告 1.txt")
        assertEquals("hello car", saved.readText())
        // Idling runs anything posted to the main looper, so the upload-OK broadcast is recorded
        // before the list is searched.
        shadowOf(Looper.getMainLooper()).idle()
        val done = shadowOf(app).broadcastIntents.last { it.action == "com.fenvevia.qiangu.launcher.FILE_RECEIVE_UPLOAD_OK" }
        assertEquals("报告 1.txt", done.getStringExtra("file_receive_uploaded_name"))
        // The same name again is kept beside the first, not over it.
        assertEquals(200, upload(port, token, "报告 1.txt", "second").first)
        assertEquals("hello car", saved.readText())
        // Counting names that begin with the base name accepts whatever suffix the second copy
        // gets; exactly 2 means the original plus one kept copy.
        assertEquals(2, saved.parentFile!!.listFiles()!!.count { it.name.startsWith("报告 1") })
    }

    @Test
    fun uploadWithAWrongTokenIsRefusedAndNothingIsSaved() {
        val (status, body) = upload(port, "not-the-token", "secret.txt", "x")
        assertEquals(403, status)
        assertTrue(body, body.contains("\"ok\":false"))
        // The refusal must come before any write, so no file of that name may exist.
        assertFalse(File(LauncherHelper.getFileReceiveDir(app), "secret.txt").exists())
    }

    companion object {
        /** Posts one file the way the upload page does (multipart, name as Base64 UTF-8). */
        fun upload(port: Int, token: String, name: String, content: String): Pair<Int, String> {
            val boundary = "----qiangu-test"
            // In Kotlin, toByteArray defaults to UTF-8; NO_WRAP keeps the Base64 on one line so no
            // line break lands inside the part value.
            val nameB64 = Base64.encodeToString(name.toByteArray(), Base64.NO_WRAP)
            val form = buildString {
                append("--$boundary\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n$token\r\n")
                append("--$boundary\r\nContent-Disposition: form-data; name=\"filename_utf8\"\r\n\r\n$nameB64\r\n")
                // The filename attribute is a fixed placeholder, so a file saved under the real
                // name shows the server took it from filename_utf8.
                append("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload.bin\"\r\n")
                append("Content-Type: application/octet-stream\r\n\r\n$content\r\n--$boundary--\r\n")
            }.toByteArray()
            val connection = URL("http://127.0.0.1:$port/upload").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Asks for a JSON reply, which the tests then check for its ok field.
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { it.write(form) }
            val status = connection.responseCode
            // HttpURLConnection throws from inputStream for statuses of 400 and above, so the
            // error body is read from errorStream; this is how the 403 case reads its JSON.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            return status to stream.bufferedReader().use { it.readText() }
        }
    }
}
