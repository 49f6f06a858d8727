package com.fenvevia.qiangu.launcher.ac

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.callback.ResultCallback
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Sends a core command off the main thread through [CoreCommandBridge] and hands the outcome to
 * the callback on the main thread: true only when the call succeeds and the reply's [resultKey]
 * is true.
 */
object CommandDispatcher {

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun dispatch(
        context: Context,
        command: String,
        params: JSONObject?,
        resultKey: String,
        onResult: ResultCallback,
    ) {
        val app = context.applicationContext
        executor.execute {
            val ok = try {
                val resp = CoreCommandBridge.sendCommandWithRetry(app, command, params)
                if (!resp.success) Log.w("CommandDispatcher", "$command failed: ${resp.error}")
                resp.success && resp.data?.optBoolean(resultKey, false) == true
            } catch (t: Throwable) {
                Log.w("CommandDispatcher", command, t)
                false
            }
            mainHandler.post { onResult(ok) }
        }
    }
}
