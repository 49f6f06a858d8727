/*
 * Reads and writes the trunk state through BodyworkCoreBridge, and offers an async write that goes
 * through CommandDispatcher instead. No failure escapes: the read yields null and the synchronous
 * write yields false.
 */
package com.fenvevia.qiangu.launcher.bodywork

import com.fenvevia.qiangu.launcher.ac.CommandDispatcher

import app.callback.ResultCallback

import android.content.Context
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection

/**
 * 尾插状态读写：写用 openTrunk/closeTrunk，读用 getTrunkState。
 */
object TrunkRepository {
    private const val TAG = "TrunkRepo"

    /**
     * Starts the shell core on every call. Only when the client is not connected does it begin an
     * async connect and wait with a 4_000L limit. The outcome of the wait is not checked, so
     * callers go on to send either way.
     */
    private fun ensureCoreConnected(context: Context) {
        val app = context.applicationContext
        val client = AcCoreServiceClient.getInstance()
        AcCoreServiceLauncher.ensureShellCoreForSdk(app)
        if (!client.isConnected) {
            client.connectAsync()
            NavBarAcCoreConnection.waitConnected(client, 4_000L)
        }
    }

    /** 确保 AC Core 已启动并连接。 */
    fun ensureCore(context: Context) {
        ensureCoreConnected(context)
    }

    /** getTrunkState → `{"on":bool}`，true=尾插开 */
    fun readOpen(context: Context): Boolean? {
        // Null means unknown: a failed call, a missing payload or any Throwable. A payload without
        // an "on" key reads as false, that is, closed.
        return try {
            ensureCoreConnected(context)
            val resp = BodyworkCoreBridge.sendCommand(context, "getTrunkState")
            if (resp.success) {
                resp.data?.let { return it.optBoolean("on", false) }
            }
            Log.w(TAG, "read failed: ${resp.error}")
            null
        } catch (t: Throwable) {
            Log.w(TAG, "readOpen", t)
            null
        }
    }

    /** openTrunk / closeTrunk */
    fun setOpen(context: Context, open: Boolean): Boolean {
        return try {
            val cmd = if (open) "openTrunk" else "closeTrunk"
            val resp = BodyworkCoreBridge.sendCommand(context, cmd)
            if (!resp.success) {
                Log.w(TAG, "setOpen($open) failed: ${resp.error}")
                return false
            }
            // True only when the call succeeded and the payload carries "ok": true; a null payload
            // gives false.
            resp.data?.optBoolean("ok", false) == true
        } catch (t: Throwable) {
            Log.w(TAG, "setOpen($open)", t)
            false
        }
    }

    fun setOpenAsync(context: Context, open: Boolean, onResult: ResultCallback) {
        CommandDispatcher.dispatch(
            context,
            if (open) "openTrunk" else "closeTrunk",
            null,
            "ok",
            onResult,
        )
    }
}
