package app.boot

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.json.JSONObject

/** Hands the outcome of one climate write to [callback] on the main thread: true on success. */
class WriteResultHandler(val callback: (Boolean) -> Any?) : AcCoreServiceClient.CommandCallback {
    override fun onSuccess(data: JSONObject) {
        NavBarAcBridge.mainHandler.post { callback(true) }
    }

    override fun onError(error: String) {
        NavBarAcBridge.mainHandler.post { callback(false) }
    }
}
