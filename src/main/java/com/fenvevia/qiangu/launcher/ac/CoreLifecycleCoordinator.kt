/*
 * Brings the launcher's Core client to a connected state. ensureConnected returns at once when
 * already connected to a usable Core. Otherwise it optionally starts Core, begins an asynchronous
 * connect, and polls every 100 ms until connected or until the deadline passes.
 * markBootCoreSettled records that the boot-time Core is usable and starts a connect without
 * waiting.
 */
package com.fenvevia.qiangu.launcher.ac

import android.content.Context
import android.os.SystemClock
import android.util.Log

/**
 * 启动器侧 Core 生命周期：按需拉起 Core 并等待客户端连上；开机流程结束时记下 Core 已就位。
 */
object CoreLifecycleCoordinator {

    private const val TAG = "CoreLifecycle"

    @Volatile
    private var bootCoreSettled = false

    /**
     * 确保客户端已连上 Core：[allowRestart] 为 true 时 Core 不可用就拉起它；然后在当前（后台）线程
     * 最多等 [timeoutMs]。返回是否已连上。
     */
    @JvmStatic
    fun ensureConnected(context: Context, allowRestart: Boolean, timeoutMs: Long): Boolean {
        val app = context.applicationContext ?: context
        val client = AcCoreServiceClient.getInstance()
        client.ensureReadyReceiver(app)
        if (client.isConnected() && AcCoreServiceLauncher.isUsableCoreUp()) return true
        if (allowRestart) {
            AcCoreServiceLauncher.ensureCoreAvailable(app)
        }
        client.connectAsync()
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // A 1000 ms timeout allows about ten checks; a zero or negative timeout skips the wait and
        // only reports the current state.
        while (!client.isConnected() && SystemClock.elapsedRealtime() < deadline) {
            try {
                Thread.sleep(100L)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the caller still sees it, then stops waiting and
                // returns whatever the connection state is.
                Thread.currentThread().interrupt()
                break
            }
        }
        return client.isConnected()
    }

    /** 客户端未连接时发起异步连接。 */
    @JvmStatic
    fun connectAsyncIfNeeded() {
        val client = AcCoreServiceClient.getInstance()
        if (!client.isConnected()) client.connectAsync()
    }

    /** 开机流程确认 Core 已可用：记下状态并确保连接。 */
    @JvmStatic
    fun markBootCoreSettled(context: Context) {
        AcCoreServiceClient.getInstance().ensureReadyReceiver(context.applicationContext ?: context)
        bootCoreSettled = true
        AcCoreServiceLauncher.noteUsableCoreSeen()
        connectAsyncIfNeeded()
        Log.i(TAG, "boot core settled")
    }
}
