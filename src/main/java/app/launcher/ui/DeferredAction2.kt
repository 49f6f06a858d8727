package app.launcher.ui

import org.json.JSONObject

/**
 * Hands a vehicle-core reply to its callback on the main thread; [kind] 2 is the command reply of
 * [CoreCommands].
 */
class DeferredAction2(
    private val kind: Int,
    private val callback: (Boolean, JSONObject?) -> Any,
    private val payload: JSONObject?,
    private val success: Boolean
) : Runnable {
    override fun run() {
        callback.invoke(success, payload)
    }
}
