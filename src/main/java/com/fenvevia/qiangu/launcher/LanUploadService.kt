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
import fi.iki.elonen.NanoHTTPD
import java.util.UUID

/**
 * Foreground service that runs one LAN upload server while its switch is on. Each start is one
 * session with its own upload token; the state is broadcast as [actionState], a failed start as
 * [actionStartFailed]. [FileReceiveUploadService] and [WallpaperUploadService] say which server,
 * port, names and texts.
 */
abstract class LanUploadService : Service() {

    private var server: NanoHTTPD? = null

    protected abstract val tag: String
    protected abstract val channelId: String
    /** The server's port, also the notification id. */
    abstract val port: Int
    protected abstract val actionState: String
    protected abstract val actionStartFailed: String
    protected abstract val actionRefreshLanguage: String
    protected abstract val errorExtra: String
    protected abstract val tokenKey: String
    protected abstract val titleRes: Int
    protected abstract val runningTextRes: Int

    protected abstract fun createServer(token: String): NanoHTTPD

    /** Called once a session's server runs. */
    protected abstract fun onSessionStarted()

    /** Called when the server fails to start ([destroyed] false) or the service ends (true). */
    protected abstract fun onServerStopped(destroyed: Boolean)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification id is the server's port.
        startForeground(port, buildNotification())
        if (intent?.action == actionRefreshLanguage) {
            // Only the notification text follows the new language; the server keeps running.
            return START_NOT_STICKY
        }
        if (server?.isAlive == true) {
            sendState()
            return START_NOT_STICKY
        }
        val token = sessionToken()
        val started = runCatching {
            createServer(token).also { it.start(SOCKET_READ_TIMEOUT_MS, false) }
        }
        started.onSuccess { running ->
            server = running
            onSessionStarted()
            sendState()
        }.onFailure { error ->
            Log.w(tag, "start failed: ${error.message}")
            onServerStopped(false)
            sendBroadcast(
                Intent(actionStartFailed).setPackage(packageName)
                    .putExtra(errorExtra, error.message ?: error.javaClass.simpleName),
            )
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        server = null
        onServerStopped(true)
        sendState()
        super.onDestroy()
    }

    /** The stored token of this session, or a new one stored for the pages opened later. */
    private fun sessionToken(): String {
        val prefs = getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        prefs.getString(tokenKey, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val token = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(tokenKey, token).apply()
        return token
    }

    private fun sendState() {
        sendBroadcast(Intent(actionState).setPackage(packageName))
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, getString(titleRes), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val address = LauncherHelper.getLocalIpAddress(this)?.let { "http://$it:$port" }
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, channelId) else Notification.Builder(this)
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(titleRes))
            .setContentText(address ?: getString(runningTextRes))
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val SOCKET_READ_TIMEOUT_MS = 60_000
    }
}
