/*
 * Runs the wallpaper upload service the same way as the file receiver. The port property is set,
 * LauncherHelper's start request becomes a created and started service, and
 * FileReceiveUploadServiceTest.upload posts a file with the token from launcher_prefs. The saved
 * path arrives in the upload-OK broadcast and must equal the wallpaper folder plus the uploaded
 * name. Destroying the service clears its enabled flag, and the finally block clears the property
 * even when an assertion fails.
 */
package com.fenvevia.qiangu.launcher

import android.content.Context
import android.os.Looper
import app.boot.LauncherHelper
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WallpaperUploadServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun wallpaperUploadedFromAPhoneLandsInTheWallpaperFolder() {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(WallpaperUploadService.PORT_PROPERTY, port.toString())
        try {
            // The wallpaper panel's upload switch starts the service; the system then runs it.
            LauncherHelper.startWallpaperUpload(app)
            val started = shadowOf(app).nextStartedService
            val controller = Robolectric.buildService(WallpaperUploadService::class.java, started).create().startCommand(0, 1)
            // enabled is a static flag, true while the service runs and checked again after
            // destroy.
            assertTrue(WallpaperUploadService.enabled)
            val token = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getString("wallpaper_lan_session_token", null)!!

            val (status, body) = FileReceiveUploadServiceTest.upload(port, token, "sunset.png", "png bytes")
            // The body is passed as the assertion message, so a wrong status shows the server's
            // reply.
            assertEquals(body, 200, status)
            shadowOf(Looper.getMainLooper()).idle()
            val done = shadowOf(app).broadcastIntents.last { it.action == "com.fenvevia.qiangu.launcher.WALLPAPER_UPLOAD_OK" }
            val saved = File(done.getStringExtra("wallpaper_uploaded_path")!!)
            assertEquals(File(LauncherHelper.getWallpaperDir(app), "sunset.png"), saved)
            assertEquals("png bytes", saved.readText())

            controller.destroy()
            assertEquals(false, WallpaperUploadService.enabled)
        } finally {
            System.clearProperty(WallpaperUploadService.PORT_PROPERTY)
        }
    }
}
