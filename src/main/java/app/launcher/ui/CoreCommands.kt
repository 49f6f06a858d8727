/*
 * Sends commands to the core service off the main thread and reports the outcome through
 * callbacks. sendCommandAsync first checks that the vehicle is ready, then queues a
 * CommandRunnable on the secondary background executor. A readiness failure or a rejected enqueue
 * reports false with a null payload through dispatchToMainThread. The sendCommand overloads only
 * adapt the callback shape; the single-argument one is wrapped in LauncherBiFunction with mode 4.
 */
package app.launcher.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.fileimport.LauncherBiFunction
import app.log.Logger
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import org.json.JSONObject

object CoreCommands {
    // 回调总是在主线程执行
    fun dispatchToMainThread(
        callback: (Boolean, JSONObject?) -> Any,
        success: Boolean,
        payload: JSONObject?,
    ) {
        // On the main thread the callback runs inline, before the caller returns; from any other
        // thread it is posted to a new main-looper Handler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.invoke(success, payload)
        } else {
            Handler(Looper.getMainLooper()).post(DeferredAction2(2, callback, payload, success))
        }
    }

    fun isConnected(): Boolean {
        // Both the client binding and the launcher's core-availability check must hold.
        return AcCoreServiceClient.getInstance().isConnected &&
            AcCoreServiceLauncher.isUsableCoreUp()
    }

    fun sendCommand(
        context: Context,
        command: String,
        extras: JSONObject?,
        requestId: String?,
        callback: (Any?) -> Any,
    ) {
        @Suppress("UNCHECKED_CAST")
        sendCommandAsync(context, command, extras, requestId, LauncherBiFunction(4, callback) as (Boolean, JSONObject?) -> Any)
    }

    /** The two-argument callback also gets the reply payload. */
    fun sendCommand(
        context: Context,
        command: String,
        extras: JSONObject?,
        requestId: String?,
        callback: (Boolean, JSONObject?) -> Unit,
    ) = sendCommandAsync(context, command, extras, requestId, callback)

    fun sendCommandAsync(
        context: Context,
        command: String,
        extras: JSONObject?,
        requestId: String?,
        callback: (Boolean, JSONObject?) -> Any,
    ) {
        if (!ReadyToastHelper.checkVehicleReady(context)) {
            dispatchToMainThread(callback, false, null)
            return
        }
        try {
            // execute can throw, for example RejectedExecutionException from a shut-down executor;
            // the catch turns any Throwable into a failed callback.
            BackgroundExecutors.secondaryExecutor.execute(CommandRunnable(context, command, callback, extras, requestId, 4))
        } catch (e: Throwable) {
            Log.w("TopHubCoreWrite", "$command: 写命令排队失败", e)
            Logger.info("桌面车身($command)排队失败：${e.message}")
            dispatchToMainThread(callback, false, null)
        }
    }
}

/**
 * Lets callers refer to the same object under the name CarControlPanel.
 */
typealias CarControlPanel = CoreCommands
