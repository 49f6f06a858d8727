/*
 * Reacts to switch changes for several panels, with the behavior picked by kind. Kind 0 turns the
 * equalizer on through a license check and off directly, then reloads the band range and panel
 * controls. Kind 1 starts or stops file receiving, and kind 2 sets a steering wheel option that
 * needs the accessibility service. Any other kind debounces user toggles and forwards only the
 * last one. Several branches raise a flag around a programmatic isChecked change, so the nested
 * callback from that change returns early.
 */
package app.dock.pip

import android.view.View
import android.widget.CompoundButton
import app.apps.LicenseManager
import app.boot.LauncherHelper
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.ReceivePanelController
import app.launcher.ui.ToastHelper
import app.launcher.ui.UploadTask
import app.localmusic.DeferredAction
import app.steeringwheel.SwcControl
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Ref
import androidx.appcompat.widget.SwitchCompat

class CheckedChangeListener(val owner: Any, val kind: Int, val payload: Any) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (kind) {
            0 -> {
                val panel = owner as EqualizerPanel
                val toggle = payload as SwitchCompat
                // suppressCheck lets the panel set the switch itself without this branch reacting.
                if (panel.suppressCheck) return
                val ctx = panel.activity
                // If the license check returns false, the switch is set back off and nothing else
                // happens. The block passed in enables the engine, shows the engine's error or a
                // generic message on failure, and reapplies the panel from the engine.
                if (isChecked && !LicenseManager.runWithLicenseCheck(ctx) {
                    val ok = EqualizerEngine.setEnabled(ctx, isChecked)
                    if (isChecked && !ok) {
                        val error = EqualizerEngine.lastError?.takeIf { it.isNotBlank() }
                        val message = if (error != null) ctx.getString(R.string.equalizer_enable_failed_toast, error) else ctx.getString(R.string.equalizer_unknown_error)
                        ToastHelper.show(ctx, message, true)
                        panel.setSwitchChecked(toggle, false)
                    }
                    panel.applyEqFromEngine()
                }) {
                    panel.setSwitchChecked(toggle, false)
                    return
                }
                // The check above already turned the equalizer on (or told why it failed).
                if (isChecked) return
                val ok = EqualizerEngine.setEnabled(ctx, isChecked)
                if (isChecked && !ok) {
                    val error = EqualizerEngine.lastError?.takeIf { it.isNotBlank() }
                    val message = if (error != null) ctx.getString(R.string.equalizer_enable_failed_toast, error) else ctx.getString(R.string.equalizer_unknown_error)
                    ToastHelper.show(ctx, message, true)
                    panel.setSwitchChecked(toggle, false)
                }
                // When switching off, the band level range is read again and stored as shorts. The
                // bands, knob, preset buttons and label are then redrawn.
                val range = EqualizerEngine.getBandLevelRange()
                panel.minLevel = range.first.toShort()
                panel.maxLevel = range.second.toShort()
                panel.refreshBands()
                panel.refreshKnob()
                panel.updatePresetButtons()
                panel.updatePresetLabel()
            }
            1 -> {
                val controller = owner as ReceivePanelController
                val toggle = payload as SwitchCompat
                // ignoreCheckChange is raised while this branch resets the switch, so the callback
                // that the reset triggers returns here.
                if (controller.ignoreCheckChange) return
                // Nothing happens while the panel root view is absent.
                controller.rootProvider()?.let {
                    val host = controller.host
                    if (isChecked) {
                        // The switch stays off until the scan has started
                        controller.ignoreCheckChange = true
                        toggle.isChecked = false
                        controller.ignoreCheckChange = false
                        val activity = host as MainActivity
                        activity.fileReceivePaused = false
                        activity.fileReceiveEnabled = true
                        controller.awaitingResult = true
                        // Each start gets a new id, which is passed both to UploadTask and to
                        // resetIfCurrent if submission fails.
                        val id = ++controller.requestId
                        controller.setSwitchChecked(false)
                        val rootView = controller.rootProvider()
                        // Status text goes to the receive_panel_page view when the root has one,
                        // else to the root itself.
                        rootView?.let { v -> controller.updateStatusText(v.findViewById<View>(R.id.receive_panel_page) ?: v, false) }
                        runCatching { activity.backgroundExecutor.execute(UploadTask(controller, id, 1)) }.onFailure {
                            controller.resetIfCurrent(id)
                            controller.setSwitchChecked(false)
                            controller.rootProvider()?.let { v -> controller.updateStatusText(v.findViewById<View>(R.id.receive_panel_page) ?: v, false) }
                        }
                    } else {
                        // Turning off advances the request before receiving is stopped, then posts
                        // a refresh with the root view.
                        controller.advanceRequest()
                        LauncherHelper.stopFileReceive(host as MainActivity)
                        controller.postRefresh(it)
                    }
                }
            }
            2 -> {
                val panel = owner as HubSettingsPanel
                val toggle = payload as SwitchCompat
                // hasShortcutRow serves as the suppress flag here; it is set while the switch is
                // forced back off.
                if (panel.hasShortcutRow) return
                // Turning on needs a live accessibility service instance. Without one, the switch
                // is reverted, a permission toast is shown and the wheel setting is left
                // unchanged.
                if (isChecked && LauncherNavBarAccessibilityService.instance == null) {
                    panel.hasShortcutRow = true
                    toggle.isChecked = false
                    panel.hasShortcutRow = false
                    ToastHelper.showResource(panel.activity, true, R.string.launcher_alert_scheme_permission_toast)
                    return
                }
                SwcControl.setVolumeWheelPressMusic(panel.activity, isChecked)
            }
            else -> {
                val seq = owner as Ref.IntRef
                // Only the last of quick user toggles is delivered, after a short delay
                if (buttonView!!.isPressed) {
                    seq.element += 1
                    val cur = seq.element
                    (buttonView.getTag(R.id.equalizer_switch) as? Runnable)?.let {
                        buttonView.removeCallbacks(it)
                        buttonView.setTag(R.id.equalizer_switch, null)
                    }
                    val r = DeferredAction(cur, seq, buttonView, isChecked, payload as CompoundButton.OnCheckedChangeListener)
                    buttonView.setTag(R.id.equalizer_switch, r)
                    buttonView.postDelayed(r, 250L)
                }
            }
        }
    }
}
