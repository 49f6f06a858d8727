/*
 * Listens to the AC core service. For each socSettingsChanged notification that carries a payload,
 * it hands the JSON to a SwitchTask on the UI thread, but only while the SoC panel is attached.
 * Connection changes and all other events are ignored.
 */
package app.launcher.ui

import android.view.View
import app.launcher.task.SwitchTask
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.json.JSONObject

class SettingsChangeListener(private val socPanel: SocPanel, private val panelRoot: View) : AcCoreServiceClient.Listener {

    override fun onConnectionChanged(connected: Boolean) {}

    override fun onNotification(event: String, value: JSONObject?) {
        val c = socPanel
        if (!c.attached) {
            return
        }
        if (event == "socSettingsChanged" && value != null) {
            c.host.runOnUiThread { SwitchTask(c, panelRoot, value, 16).invoke() }
        }
    }
}
