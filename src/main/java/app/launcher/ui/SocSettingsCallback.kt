/*
 * Receives the success flag of a SoC settings change. If the host is ready and the panel is
 * attached, a failure restores the settings captured at construction, rebinds them and shows an
 * error toast. In that case the controls are then enabled only when current settings exist. If the
 * host or panel is gone, the panel state is just cleared. Every kind runs these same steps.
 */
package app.launcher.ui

import android.view.View
import com.fenvevia.qiangu.launcher.setting.SocSettings

class SocSettingsCallback(
    private val socPanel: SocPanel,
    private val settings: SocSettings,
    view: View,
    private val kind: Int
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        val m = socPanel
        when (kind) {
            0 -> {
                if (m.host.isReady() && m.attached) {
                    if (!success) {
                        // The change was not applied: show the given settings again
                        m.clear()
                        m.current = settings
                        m.bind(settings)
                        ToastHelper.showResource(m.host, false, 2131820753)
                    }
                    m.setControlsEnabled(m.current != null)
                } else {
                    m.clear()
                }
            }
            else -> {
                if (m.host.isReady() && m.attached) {
                    if (!success) {
                        m.clear()
                        m.current = settings
                        m.bind(settings)
                        ToastHelper.showResource(m.host, false, 2131820753)
                    }
                    m.setControlsEnabled(m.current != null)
                } else {
                    m.clear()
                }
            }
        }
    }
}
