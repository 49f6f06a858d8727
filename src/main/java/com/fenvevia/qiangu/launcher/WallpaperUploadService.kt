package com.fenvevia.qiangu.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import app.boot.LauncherHelper
import app.boot.UploadHttpServer2
import app.boot.setWallpaperLanRunning
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Foreground service that runs the LAN wallpaper-upload server ([UploadHttpServer2], port 8765)
 * while the wallpaper upload switch is on. Each start is one session with its own upload token; the
 * state is broadcast as WALLPAPER_LAN_STATE, a failed start as WALLPAPER_LAN_START_FAILED.
 */
class WallpaperUploadService : Service() {

    private var server: UploadHttpServer2? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        if (intent?.action == ACTION_REFRESH_LANGUAGE) {
            // Only the notification text follows the new language; the server keeps running.
            return START_NOT_STICKY
        }
        if (server?.isAlive == true) {
            sendState()
            return START_NOT_STICKY
        }
        val token = sessionToken()
        val started = runCatching {
            UploadHttpServer2(token, this).also { it.start(SOCKET_READ_TIMEOUT_MS, false) }
        }
        started.onSuccess { running ->
            server = running
            state.incrementAndGet()
            enabled = true
            setWallpaperLanRunning(true)
            sendState()
        }.onFailure { error ->
            Log.w(TAG, "start failed: ${error.message}")
            setWallpaperLanRunning(false)
            sendBroadcast(
                Intent(ACTION_START_FAILED).setPackage(packageName)
                    .putExtra("wallpaper_lan_error", error.message ?: error.javaClass.simpleName),
            )
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        server = null
        enabled = false
        setWallpaperLanRunning(false)
        sendState()
        super.onDestroy()
    }

    /** The stored token of this session, or a new one stored for the pages opened later. */
    private fun sessionToken(): String {
        val prefs = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        prefs.getString("wallpaper_lan_session_token", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val token = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("wallpaper_lan_session_token", token).apply()
        return token
    }

    private fun sendState() {
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName))
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.wallpaper_upload_from_phone), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val address = LauncherHelper.getLocalIpAddress(this)?.let { "http://$it:$PORT" }
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.wallpaper_upload_from_phone))
            .setContentText(address ?: getString(R.string.wallpaper_upload_from_phone))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "WallpaperUpload"
        private const val CHANNEL_ID = "wallpaper_lan"
        private const val NOTIFICATION_ID = 8765
        private const val PORT = 8765
        private const val SOCKET_READ_TIMEOUT_MS = 60_000
        const val ACTION_STATE = "com.fenvevia.qiangu.launcher.WALLPAPER_LAN_STATE"
        const val ACTION_START_FAILED = "com.fenvevia.qiangu.launcher.WALLPAPER_LAN_START_FAILED"
        const val ACTION_REFRESH_LANGUAGE = "com.fenvevia.qiangu.launcher.WALLPAPER_LAN_REFRESH_LANGUAGE"

        /** Sessions started in this process. */
        @JvmField val state = AtomicInteger(0)

        /** True while the upload server is running. */
        @Volatile @JvmField var enabled = false
    }
}
