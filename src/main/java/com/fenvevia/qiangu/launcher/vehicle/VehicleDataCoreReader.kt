/*
 * Reads a channel over the core service IPC. It first starts the service and connects the shared
 * client as the channel's connectPolicy requires, then delegates to readFromIpc and writes any
 * result to the app cache. Any exception becomes null, so callers can move on to other sources.
 */
package com.fenvevia.qiangu.launcher.vehicle

import android.content.Context
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection

/**
 * IPC 读取：按 [VehicleCoreConnectPolicy] 连接后通过 [VehicleDataChannel.readFromIpc] 读取。
 */
internal object VehicleDataCoreReader {

    private fun <T : Any> ensureConnected(context: Context, client: AcCoreServiceClient, channel: VehicleDataChannel<T>) {
        val app = context.applicationContext
        when (channel.connectPolicy) {
            VehicleCoreConnectPolicy.SHELL -> {
                AcCoreServiceLauncher.ensureShellCoreForSdk(app)
                NavBarAcCoreConnection.ensureShellCoreConnected(
                    app,
                    client,
                    channel.ipcConnectWaitMs(),
                )
            }
            VehicleCoreConnectPolicy.LIGHT -> {
                AcCoreServiceLauncher.ensureCoreAvailable(app)
                // A connection is started only when the client is not already connected, and is
                // then waited on with ipcConnectWaitMs as the limit.
                if (!client.isConnected) {
                    client.connectAsync()
                    NavBarAcCoreConnection.waitConnected(client, channel.ipcConnectWaitMs())
                }
            }
            else -> Unit
        }
    }

    fun <T : Any> read(context: Context, channel: VehicleDataChannel<T>): T? = try {
        val client = AcCoreServiceClient.getInstance()
        ensureConnected(context, client, channel)
        // If the client is still not connected after ensureConnected, no command is sent and null
        // is returned.
        if (!client.isConnected) {
            null
        } else {
            channel.readFromIpc(context, client)?.also {
                channel.writeAppCache(context.applicationContext, it)
            }
        }
    } catch (_: Throwable) {
        null
    }
}
