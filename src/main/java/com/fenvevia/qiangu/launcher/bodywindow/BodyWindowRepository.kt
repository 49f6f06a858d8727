/*
 * Reads moon roof, sunshade and side-window open percentages from the shell core over IPC. Each
 * read first calls ensureCoreConnected and then sends one command through BodyWindowCoreBridge. It
 * takes percent values from the response data, and a missing value or one outside 0..100 becomes
 * null. Failed responses and thrown errors are logged and also become null, so callers never get
 * an exception from these reads.
 */
package com.fenvevia.qiangu.launcher.bodywindow

import android.content.Context
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection

import org.json.JSONObject

/**
 * Read window / sunroof state from launcher via shell core backend IPC.
 * Read values: percent.
 */
object BodyWindowRepository {
    private const val TAG = "BodyWindowRepo"

    /**
     * ensureShellCoreForSdk runs on every call, but the connect and wait are skipped when
     * isConnected is already true. The result of waitConnected is not checked, so a connection
     * that never arrives shows up as a failed or thrown send in the caller.
     */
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

    /**
     * This is the shared path for single-percent commands, and label appears only in log messages.
     * Example: percent 45 returns 45, while a missing key (default -1) or a value of 150 returns
     * null.
     */
    private fun readPercent(context: Context, command: String, label: String): Int? {
        return try {
            ensureCoreConnected(context)
            val resp = BodyWindowCoreBridge.sendCommand(context, command)
            if (resp.success && resp.data != null) {
                val pct = resp.data.optInt("percent", -1)
                pct.takeIf { it in 0..100 }
            } else {
                Log.w(TAG, "readPercent($label) failed: ${resp.error}")
                null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "readPercent($label)", t)
            null
        }
    }

    /**
     * Public entry that performs only the connect step, without sending any command.
     */
    fun ensureCore(context: Context) {
        ensureCoreConnected(context)
    }

    fun readMoonRoofPercent(context: Context): Int? =
        readPercent(context, "getMoonRoofOpenPercent", "moon")

    fun readSunshadePercent(context: Context): Int? =
        readPercent(context, "getSunshadeOpenPercent", "sunshade")

    /**
     * Read one side window's open percent, or null on error.
     */
    fun readOneWindowPercent(context: Context, window: Int): Int? {
        return try {
            ensureCoreConnected(context)
            // The window index goes into the payload unchanged, with no range check here.
            val payload = JSONObject().put("window", window)
            val resp = BodyWindowCoreBridge.sendCommand(context, "getOneWindowState", payload)
            if (resp.success && resp.data != null) {
                val pct = resp.data.optInt("percent", -1)
                pct.takeIf { it in 0..100 }
            } else {
                Log.w(TAG, "readOneWindowPercent($window) failed: ${resp.error}")
                null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "readOneWindowPercent($window)", t)
            null
        }
    }

    /**
     * One command returning all 4 windows.
     *
     * Return value: intArrayOf(left, right, leftRear, rightRear), or null on error.
     */
    fun readAllWindowPercents(context: Context): IntArray? {
        return try {
            ensureCoreConnected(context)
            val resp = BodyWindowCoreBridge.sendCommand(context, "getAllWindowsState")
            if (resp.success && resp.data != null) {
                val left = resp.data.optInt("leftPercent", -1)
                val right = resp.data.optInt("rightPercent", -1)
                val leftRear = resp.data.optInt("leftRearPercent", -1)
                val rightRear = resp.data.optInt("rightRearPercent", -1)
                // All four values must be in 0..100. If any one is missing or out of range, the
                // whole result is null: for example, 30, 0, -1, 100 returns null rather than a
                // partial array.
                if (left in 0..100 && right in 0..100 && leftRear in 0..100 && rightRear in 0..100) {
                    intArrayOf(left, right, leftRear, rightRear)
                } else null
            } else {
                Log.w(TAG, "readAllWindowPercents failed: ${resp.error}")
                null
            }
        } catch (t: Throwable) {
            Log.w(TAG, "readAllWindowPercents", t)
            null
        }
    }
}
