/*
 * Reads the vehicle's current gear from the AC core service over IPC, first making sure the shell
 * core is started and the client is connected. readCurrentGear calls ensureCore and then sends one
 * command; a missing connection, an unsuccessful or empty response, or any thrown error all give
 * -1.
 */
package com.fenvevia.qiangu.launcher.gearbox

import android.content.Context
import android.util.Log
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection

/**
 * Vehicle gear readout via AC core IPC; returns -1 when the gear cannot be read.
 */
object GearboxRepository {
    private const val TAG = "GearboxRepo"

    /**
     * Waits up to 4000 ms for a new connection, so readCurrentGear checks isConnected again
     * afterwards.
     */
    private fun ensureCore(context: Context) {
        val app = context.applicationContext
        val client = AcCoreServiceClient.getInstance()
        AcCoreServiceLauncher.ensureShellCoreForSdk(app)
        if (!client.isConnected) {
            client.connectAsync()
            NavBarAcCoreConnection.waitConnected(client, 4000L)
        }
    }

    fun readCurrentGear(context: Context): Int {
        try {
            ensureCore(context)
            val client = AcCoreServiceClient.getInstance()
            if (!client.isConnected) return -1
            val resp = client.sendCommand("getCurrentGear", null, 3000L)
            if (resp.success) {
                val data = resp.data
                // A successful response without a gear key still gives -1 through optInt's
                // default.
                if (data != null) return data.optInt("gear", -1)
            }
            Log.w(TAG, "read gear failed: ${resp.error}")
        } catch (t: Throwable) {
            Log.w(TAG, "readCurrentGear", t)
        }
        return -1
    }
}
