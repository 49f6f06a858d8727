/*
 * Gets an AcCoreServiceClient connected before air-conditioning commands are sent. Each path
 * registers the ready receiver, asks AcCoreServiceLauncher to bring a core up when needed, starts
 * an async connect, and then blocks the calling thread while polling isConnected until a timeout.
 * The ensure and recover methods return the state after that wait, so callers must check the
 * result. fastSendCommand returns a failed Response rather than sending while still unconnected.
 */
package com.fenvevia.qiangu.launcher.ac.nav

import android.content.Context
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import org.json.JSONObject

/**
 * 导航栏空调 Core 连接。
 */
internal object NavBarAcCoreConnection {

    /**
     * Default wait for ensureConnected.
     */
    const val HOST_CONNECT_MS = 5000L

    fun ensureCoreAvailable(context: Context) {
        AcCoreServiceClient.getInstance().ensureReadyReceiver(context.applicationContext)
        AcCoreServiceLauncher.ensureCoreAvailable(context)
    }

    /**
     * Asks for a shell core when the client is disconnected or no usable core is up, then waits up
     * to timeoutMs.
     */
    fun ensureShellCoreConnected(context: Context, client: AcCoreServiceClient, timeoutMs: Long): Boolean {
        client.ensureReadyReceiver(context.applicationContext)
        if (!client.isConnected() || !AcCoreServiceLauncher.isUsableCoreUp()) {
            AcCoreServiceLauncher.ensureShellCoreForSdk(context)
        }
        if (!client.isConnected()) {
            client.connectAsync()
            waitConnected(client, timeoutMs)
        }
        return client.isConnected()
    }

    @JvmOverloads
    fun ensureConnected(
        context: Context,
        client: AcCoreServiceClient,
        timeoutMs: Long = HOST_CONNECT_MS
    ): Boolean {
        ensureCoreAvailable(context)
        if (!client.isConnected()) {
            client.connectAsync()
            waitConnected(client, timeoutMs)
        }
        return client.isConnected()
    }

    /**
     * Shorter 3 s wait before a write.
     */
    fun prepareForWrite(context: Context, client: AcCoreServiceClient): Boolean =
        ensureConnected(context, client, timeoutMs = 3000L)

    /**
     * Re-prepares the shell core and reconnects even if the client is already connected, then
     * waits up to 4 s.
     */
    fun recoverForWrite(context: Context, client: AcCoreServiceClient): Boolean {
        AcCoreServiceLauncher.prepareShellCoreForWrite(context)
        client.connectAsync()
        waitConnected(client, timeoutMs = 4000L)
        return client.isConnected()
    }

    /**
     * Starts a connect itself, then checks every 100 ms, so a 600 ms timeout gives about six
     * checks. An interrupt restores the thread's flag and returns early. The deadline uses
     * wall-clock time.
     */
    fun waitConnected(client: AcCoreServiceClient, timeoutMs: Long) {
        client.connectAsync()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (client.isConnected()) {
                break
            }
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    fun fastSendCommand(
        context: Context,
        client: AcCoreServiceClient,
        command: String,
        payload: JSONObject?,
        timeoutMs: Long = CMD_TIMEOUT_MS
    ): AcCoreServiceClient.Response {
        if (!client.isConnected()) {
            client.ensureReadyReceiver(context.applicationContext)
            // If a core or binder is already up, it waits only min(3000, 600) = 600 ms. Otherwise
            // it brings the core up and waits the full 3000 ms.
            if (AcCoreServiceLauncher.isUsableCoreUp() || AcCoreServiceLauncher.isCoreBinderAvailable()) {
                client.connectAsync()
                waitConnected(client, QUICK_CONNECT_MS.coerceAtMost(600L))
            } else {
                ensureCoreAvailable(context)
                client.connectAsync()
                waitConnected(client, QUICK_CONNECT_MS)
            }
        }
        if (!client.isConnected()) {
            // AcDesktopDebugLog.failReason maps this message to its channel-not-connected text.
            return AcCoreServiceClient.Response.fail("Core 未连接")
        }
        return client.sendCommand(command, payload, timeoutMs)
    }

    /** 发送命令的默认超时。 */
    const val CMD_TIMEOUT_MS = 8000L

    const val POLL_CONNECT_MS = 1000L

    const val QUICK_CONNECT_MS = 3000L

    const val BRING_UP_POLL_MS = 3000L

    const val BRING_UP_POLL_SLOW_MS = 6000L

    const val BRING_UP_POLL_FAST_MAX = 30

    const val BRING_UP_POLL_TOTAL_MAX = 45

    const val BRING_UP_POLL_WAIT_MS = 800L
}
