package app.launcher.ui

import android.view.View
import android.widget.TextView
import app.launcher.task.SwitchTask
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.setting.SocIpc
import com.fenvevia.qiangu.launcher.setting.SocSettings
import com.fenvevia.qiangu.launcher.setting.SocValues
import org.json.JSONObject

/**
 * The battery-save (SOC) tile: the save mode (smart or forced) and the target charge level. The
 * settings come from the vehicle core; a mode change is shown at once and put back if the core
 * refuses it (SocSettingsCallback).
 */
class SocPanel(
    val host: MainActivity,
    val tileId: Int,
    val smartButtonId: Int,
    val forcedButtonId: Int,
    val targetLabelId: Int,
) {
    /** Set while the panel is shown and listening for SOC changes. */
    var attached = false
    /** Set while a mode change waits for the core's answer. */
    var pending = false
    var current: SocSettings? = null
    var listener: SettingsChangeListener? = null

    /** Mode clicks are taken only while shown and no change is in flight. */
    val active: Boolean get() = attached && !pending

    fun setPanelVisible(panelRoot: View, visible: Boolean) {
        if (visible) {
            if (attached) return
            attached = true
            val changeListener = SettingsChangeListener(this, panelRoot)
            listener = changeListener
            CoreNotificationHub.addListener(changeListener)
            host.findViewById<View?>(smartButtonId)?.setOnClickListener(SocModeClickListener(this, panelRoot, 0))
            host.findViewById<View?>(forcedButtonId)?.setOnClickListener(SocModeClickListener(this, panelRoot, 1))
            setControlsEnabled(current != null)
            load(panelRoot)
            return
        }
        attached = false
        pending = false
        listener?.let { CoreNotificationHub.removeListener(it) }
        listener = null
        clear()
    }

    /** Reads the settings from the core; the answer is applied like a change notification. */
    fun load(panelRoot: View) {
        CoreCommands.sendCommandAsync(host, SocIpc.CMD_GET_SOC_SETTINGS, null, null) { ok, data ->
            if (ok && data != null) {
                SwitchTask(this, panelRoot, data, 16).invoke()
            } else if (attached) {
                showContent(current != null)
            }
            Unit
        }
    }

    fun clear() {
        current = null
        setControlsEnabled(false)
        host.findViewById<TextView?>(targetLabelId)?.text = "--"
        host.findViewById<View?>(smartButtonId)?.isSelected = false
        host.findViewById<View?>(forcedButtonId)?.isSelected = false
    }

    fun bind(settings: SocSettings) {
        val forced = SocValues.isForcedMode(settings.mode)
        host.findViewById<View?>(smartButtonId)?.isSelected = !forced
        host.findViewById<View?>(forcedButtonId)?.isSelected = forced
        host.findViewById<TextView?>(targetLabelId)?.text = "${settings.target}%"
    }

    fun setControlsEnabled(enabled: Boolean) {
        for (id in intArrayOf(smartButtonId, forcedButtonId)) {
            host.findViewById<View?>(id)?.apply {
                isEnabled = enabled
                isClickable = enabled
                alpha = if (enabled) 1.0f else 0.4f
            }
        }
    }

    fun showContent(shown: Boolean) {
        host.findViewById<View?>(tileId)?.alpha = if (shown) 1.0f else 0.4f
    }

    /**
     * Shows the new mode before the core answers; SocSettingsCallback puts the previous settings
     * back if the core refuses.
     */
    fun applyOptimistic(panel: View, mode: Int) {
        val previous = current ?: return
        val next = previous.copy(mode = mode)
        current = next
        bind(next)
        pending = true
        setControlsEnabled(false)
        val callback = SocSettingsCallback(this, previous, panel, 0)
        CoreCommands.sendCommandAsync(host, SocIpc.CMD_SET_SOC_MODE, JSONObject().put(SocIpc.KEY_MODE, mode), null) { ok, _ ->
            pending = false
            callback.invoke(ok)
            Unit
        }
    }

    companion object {
        /** An invalid target from the core is reported once per run. */
        @JvmStatic
        var warnedInvalidTarget = false

        /** Null (no readable settings) clears the tile; otherwise the settings are shown. */
        @JvmStatic
        fun applyMode(panel: SocPanel, settings: SocSettings?) {
            if (settings == null) {
                panel.clear()
                return
            }
            panel.current = settings
            panel.bind(settings)
            panel.setControlsEnabled(!panel.pending)
        }
    }
}
