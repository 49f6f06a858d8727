package com.fenvevia.qiangu.launcher.ac

import android.content.Context
import android.util.Log
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection
import org.json.JSONObject

/**
 * 车控仓库共用的发送通道：连上 shell Core 后发命令，失败时重连再发一次；
 * Core 报"未知命令"（命令表过旧）时换一个新 Core 再发。须在后台线程调用。
 */
object CoreCommandBridge {

    private const val TAG = "CoreCommandBridge"
    private const val CONNECT_TIMEOUT_MS = 4000L

    @JvmStatic
    fun ensureShellCoreConnected(context: Context): Boolean =
        NavBarAcCoreConnection.ensureShellCoreConnected(
            context.applicationContext,
            AcCoreServiceClient.getInstance(),
            CONNECT_TIMEOUT_MS,
        )

    @JvmStatic
    @JvmOverloads
    fun sendCommandWithRetry(
        context: Context,
        command: String,
        params: JSONObject? = null,
    ): AcCoreServiceClient.Response {
        val app = context.applicationContext
        val client = AcCoreServiceClient.getInstance()
        val first = NavBarAcCoreConnection.fastSendCommand(app, client, command, params)
        if (first.success) return first
        Log.w(TAG, "$command failed: ${first.error}, retry once")
        // Dropped first in both cases, so the retry waits for a link (to the new core) instead of
        // racing the replacement on the old one.
        client.disconnect("retry:$command")
        if (isUnknownCommandError(first.error)) {
            AcCoreServiceLauncher.replaceShellCore(app)
        }
        ensureShellCoreConnected(app)
        return NavBarAcCoreConnection.fastSendCommand(app, client, command, params)
    }

    /** 无参数的读命令。 */
    @JvmStatic
    fun readCommand(context: Context, command: String): AcCoreServiceClient.Response =
        sendCommandWithRetry(context, command, null)

    /** Core 不认识该命令（客户端命令表或 Core 版本不一致）。 */
    @JvmStatic
    fun isUnknownCommandError(error: String?): Boolean =
        error != null && (error.contains("未知命令") || error.contains("unknown command", ignoreCase = true))
}
