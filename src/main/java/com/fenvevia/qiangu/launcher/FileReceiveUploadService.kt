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
import app.boot.UploadHttpServer
import app.boot.setFileReceiveRunning
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Foreground service that runs the LAN file-receive server ([UploadHttpServer], port 8766) while
 * the receive switch is on. Each start is one session with its own upload token; the state is
 * broadcast as FILE_RECEIVE_STATE, a failed start as FILE_RECEIVE_START_FAILED.
 */
class FileReceiveUploadService : Service() {

    private var server: UploadHttpServer? = null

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
            UploadHttpServer(token, this).also { it.start(SOCKET_READ_TIMEOUT_MS, false) }
        }
        started.onSuccess { running ->
            server = running
            sessionCounter.incrementAndGet()
            setFileReceiveRunning(true)
            sendState()
        }.onFailure { error ->
            Log.w(TAG, "start failed: ${error.message}")
            setFileReceiveRunning(false)
            sendBroadcast(
                Intent(ACTION_START_FAILED).setPackage(packageName)
                    .putExtra("file_receive_error", error.message ?: error.javaClass.simpleName),
            )
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        server = null
        setFileReceiveRunning(false)
        sendState()
        super.onDestroy()
    }

    /** The stored token of this session, or a new one stored for the pages opened later. */
    private fun sessionToken(): String {
        val prefs = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        prefs.getString("file_receive_session_token", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val token = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("file_receive_session_token", token).apply()
        return token
    }

    private fun sendState() {
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName))
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.file_receive_upload_title), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val address = LauncherHelper.getLocalIpAddress(this)?.let { "http://$it:$PORT" }
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.file_receive_upload_title))
            .setContentText(address ?: getString(R.string.file_receive_running))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "FileReceiveUpload"
        private const val CHANNEL_ID = "file_receive"
        private const val NOTIFICATION_ID = 8766
        private const val PORT = 8766
        private const val SOCKET_READ_TIMEOUT_MS = 60_000
        const val ACTION_STATE = "com.fenvevia.qiangu.launcher.FILE_RECEIVE_STATE"
        const val ACTION_START_FAILED = "com.fenvevia.qiangu.launcher.FILE_RECEIVE_START_FAILED"
        const val ACTION_REFRESH_LANGUAGE = "com.fenvevia.qiangu.launcher.FILE_RECEIVE_REFRESH_LANGUAGE"

        /** Sessions started since the last stop; stopFileReceive resets it with the token. */
        @JvmField val sessionCounter = AtomicInteger(0)

        /** Uploads being received right now. */
        @JvmField val activeUploads = AtomicInteger(0)
    }
}
