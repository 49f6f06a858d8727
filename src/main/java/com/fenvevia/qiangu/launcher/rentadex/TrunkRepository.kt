/*
 * Reads and sets the trunk open state through the shell core. readOpen connects first (start the
 * shell core, connect asynchronously, wait up to 4 s), sends getTrunkState through
 * RentaDexCoreBridge and maps a known state code to open or closed with RentaDexValues. setOpen
 * sends openTrunk or closeTrunk without that connect step, and setOpenAsync hands the same command
 * to CoreCommands.sendCommand with a callback. Errors are logged and become null or false.
 */
package com.fenvevia.qiangu.launcher.rentadex

import app.launcher.ui.CoreCommands

import android.content.Context
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection

import app.callback.ResultCallback

import org.json.JSONObject

/**
 * Read / write trunk (tailgate) state from launcher through shell core IPC.
 */
object TrunkRepository {
    private const val TAG = "TrunkRepo"

    private fun ensureCoreConnected(context: Context) {
        val app = context.applicationContext
        val ac = AcCoreServiceClient.getInstance()
        // Start the shell core, then connect and wait up to 4 s if not yet connected.
        AcCoreServiceLauncher.ensureShellCoreForSdk(app)
        if (!ac.isConnected()) {
            ac.connectAsync()
            NavBarAcCoreConnection.waitConnected(ac, 4000L)
        }
    }

    fun ensureCore(context: Context) {
        ensureCoreConnected(context)
    }

    fun readOpen(context: Context): Boolean? {
        return try {
            ensureCoreConnected(context)
            val resp = RentaDexCoreBridge.sendCommand(context, "getTrunkState")
            if (resp.success && resp.data != null) {
                // Int.MIN_VALUE is the default when the state key is absent. Any code that
                // isKnownTrunkState rejects returns null rather than a guessed open or closed.
                val state = resp.data.optInt("state", Int.MIN_VALUE)
                if (!RentaDexValues.isKnownTrunkState(state)) {
                    Log.w(TAG, "read unknown trunk state=$state")
                    return null
                }
                RentaDexValues.isTrunkOpen(state)
            } else {
                Log.w(TAG, "read failed: ${resp.error}")
                null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "readOpen", t)
            null
        }
    }

    /**
     * Open or close trunk.
     *
     * @return true if the response data has ok=true.
     */
    fun setOpen(context: Context, open: Boolean): Boolean {
        return try {
            val cmd = if (open) "openTrunk" else "closeTrunk"
            val resp = RentaDexCoreBridge.sendCommand(context, cmd)
            if (!resp.success) {
                Log.w(TAG, "setOpen($open) failed: ${resp.error}")
                return false
            }
            // A successful transport is not enough: true needs data with ok set to true, so
            // missing data or a missing ok key gives false.
            resp.data?.optBoolean("ok", false) == true
        } catch (t: Throwable) {
            Log.w(TAG, "setOpen($open)", t)
            false
        }
    }

    /** Non-blocking variant; the result goes to [onResult]. */
    fun setOpenAsync(context: Context, open: Boolean, onResult: ResultCallback) {
        val cmd = if (open) "openTrunk" else "closeTrunk"
        // Passes ok as the fourth argument, the same key that setOpen reads, and forwards the
        // callback result to onResult.
        CoreCommands.sendCommand(context, cmd, null, "ok") { result -> onResult(result) ?: Unit }
    }
}
