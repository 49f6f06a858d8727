package com.fenvevia.qiangu.launcher.charging

import app.launcher.ui.CoreCommands

import android.content.Context
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection

import app.callback.ResultCallback

import org.json.JSONObject

/**
 * Read / write wireless charging state from launcher via shell core backend IPC.
 */
object WirelessChargingRepository {
    /**
     * This is a per-attempt timeout. With the 3000 ms reconnect between two attempts, a failing
     * command can take about 8000 + 3000 + 8000 = 19000 ms.
     */
    private const val CMD_TIMEOUT_MS = 8000L
    private const val TAG = "WirelessChargeRepo"

    /**
     * Send one command to the backend core with one retry on failure.
     *
     * Retry condition: any failure (timeout or IPC error).
     *
     * Rebind strategy: disconnect() the AcCoreServiceClient, then
     * NavBarAcCoreConnection.ensureConnected for a fresh connection.
     */
    private fun sendCommand(
        context: Context,
        command: String,
        payload: JSONObject?,
    ): AcCoreServiceClient.Response {
        val app = context.applicationContext
        val ac = AcCoreServiceClient.getInstance()

        val first = NavBarAcCoreConnection.fastSendCommand(
            app,
            ac,
            command,
            payload,
            CMD_TIMEOUT_MS,
        )
        if (first.success) return first

        Log.w(TAG, "$command failed: ${first.error}, retry once…")
        // Dropping the connection first makes ensureConnected build a new one instead of reusing
        // the one that just failed.
        ac.disconnect()
        NavBarAcCoreConnection.ensureConnected(app, ac, 3000L)
        // The second result is returned as is, success or not; there is no third attempt.
        return NavBarAcCoreConnection.fastSendCommand(
            app,
            ac,
            command,
            payload,
            CMD_TIMEOUT_MS,
        )
    }

    fun ensureCore(context: Context) {
        val app = context.applicationContext
        val ac = AcCoreServiceClient.getInstance()
        // Start the shell core, then connect and wait up to 4 s if not yet connected.
        AcCoreServiceLauncher.ensureShellCoreForSdk(app)
        if (!ac.isConnected()) {
            ac.connectAsync()
            NavBarAcCoreConnection.waitConnected(ac, 4000L)
        }
    }

    /**
     * Returns null when still disconnected after the wait, when the call fails, when neither key
     * is present, or when state is not 1 or 2.
     */
    fun readOn(context: Context): Boolean? {
        return try {
            ensureCore(context)
            val ac = AcCoreServiceClient.getInstance()
            if (!ac.isConnected()) return null
            // Skips the retrying sendCommand: a single attempt with a 3000 ms timeout, so a failed
            // read returns quickly.
            val resp = ac.sendCommand("getWirelessChargingState", null, 3000L)
            if (resp.success && resp.data != null) {
                val data = resp.data
                if (!data.has("on") && !data.has("state")) {
                    Log.w(TAG, "read empty wireless snapshot")
                    null
                } else if (data.has("on")) {
                    data.optBoolean("on")
                } else {
                    // A missing key reads as Int.MIN_VALUE, which fails the 1-or-2 check below.
                    val state = data.optInt("state", Int.MIN_VALUE)
                    if (state != 1 && state != 2) {
                        Log.w(TAG, "read unknown wireless state=$state")
                        null
                    } else {
                        ChargingValues.isOn(state)
                    }
                }
            } else {
                Log.w(TAG, "read failed: ${resp.error}")
                null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "readOn", t)
            null
        }
    }

    fun setOn(context: Context, on: Boolean): Boolean {
        return try {
            // Pass `state` as well as `on`.
            val resp = sendCommand(
                context,
                "setWirelessChargingState",
                JSONObject()
                    .put("on", on)
                    .put("state", ChargingValues.stateForOn(on)),
            )
            if (!resp.success) {
                Log.w(TAG, "set on=$on failed: ${resp.error}")
                return false
            }
            // Call success alone counts as success here; the response data is not inspected.
            true
        } catch (t: Throwable) {
            Log.w(TAG, "setOn", t)
            false
        }
    }

    /** Non-blocking variant; the result goes to [onResult]. */
    fun setOnAsync(context: Context, on: Boolean, onResult: ResultCallback) {
        // Same payload as the blocking setOn() — pass `state` through to the backend.
        CoreCommands.sendCommand(
            context,
            "setWirelessChargingState",
            JSONObject()
                .put("on", on)
                .put("state", ChargingValues.stateForOn(on)),
            null,
        ) { result -> onResult(result) ?: Unit }
    }
}
