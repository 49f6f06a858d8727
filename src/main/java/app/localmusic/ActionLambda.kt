/*
 * A single callback type routes one argument by mode. Mode 0 saves a chosen skip-short seconds
 * option and reloads the library. Mode 1 sizes a LinearLayout gap slot. Mode 2 handles a
 * record-audio permission result, and any other mode applies a loaded AcTarget to an
 * AppListActivity. The receiver and the meaning of current both depend on mode. Each branch casts
 * both the receiver and the argument, so a mismatched combination throws ClassCastException.
 */
package app.localmusic

import android.Manifest
import android.content.Context
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.dispatch.MathUtils
import app.launcher.ui.AcTarget
import app.launcher.ui.DeskPanelController
import app.launcher.ui.DesktopAppearanceController
import com.fenvevia.qiangu.launcher.AppListActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/**
 * The value current is compared with the picked value in mode 0, used as the height in mode 1, and
 * used as a generation stamp in the other modes.
 */
class ActionLambda(private val receiver: Any, private val current: Int, private val mode: Int) : (Any) -> Unit {
    constructor(current: Int, controller: DeskPanelController) : this(controller, current, 2)

    /**
     * The options argument is ignored, because mode 0 reads the option list from LocalMusicUtils
     * instead.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(options: IntArray, current: Int, activity: LocalMusicActivity) : this(activity, current, 0)

    override fun invoke(o: Any) {
        when (mode) {
            0 -> {
                val index = (o as Number).toInt()
                val options = LocalMusicUtils.SKIP_SHORT_OPTIONS_SEC
                val valueAt = options.getOrNull(index)
                // An out-of-range index, or picking the value already in effect, writes nothing
                // and skips the reload.
                if (valueAt != null && valueAt != current) {
                    val act = receiver as LocalMusicActivity
                    var secs = valueAt
                    if (secs !in options) secs = 30
                    act.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).edit().putInt("skip_short_sec", secs).apply()
                    act.refreshSettingsUi()
                    ConnectionHub.reload(act)
                }
            }
            1 -> {
                val lp = o as LinearLayout.LayoutParams
                val activity = (receiver as DesktopAppearanceController).activity
                val gap = MathUtils.roundToInt(LanguageManager.localizedResources(activity, true).getDimension(R.dimen.desk_panel_adaptive_gap))
                // The rounded gap is clamped to at least 1 px, so a gap that rounds to 0 still
                // yields a width of 1.
                lp.width = if (gap >= 1) gap else 1
                lp.height = current
                lp.weight = 0f
                lp.marginStart = 0
            }
            2 -> {
                val denied = o as List<*>
                val g = current
                val ctrl = receiver as DeskPanelController
                // Results from an older generation are dropped entirely, so only the current
                // request can change state.
                if (g == ctrl.generation && ctrl.awaitingPermissionResult) {
                    if (denied.isEmpty()) {
                        if (ContextCompat.checkSelfPermission(ctrl.activity.applicationContext, Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            ctrl.refreshVelnoVik()
                        } else {
                            ctrl.resetPending()
                            ctrl.setNavBarSpectrumChecked(false)
                        }
                    } else {
                        LauncherHelper.mediaPending = true
                        ctrl.dialogLauncher.requestPermission(Manifest.permission.RECORD_AUDIO)
                    }
                } else if (g == ctrl.generation) {
                    ctrl.setNavBarSpectrumChecked(ctrl.activity.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("nav_bar_spectrum_enabled", false))
                }
            }
            else -> {
                val target = o as AcTarget
                val act = receiver as AppListActivity
                // Stale loads and finishing activities are ignored. The tracker completes even
                // when the target is unchanged.
                if (current == act.loadGeneration && !act.isFinishing) {
                    if (act.currentTarget != target) {
                        act.applyTarget(target)
                        act.currentTarget = target
                    }
                    act.loadTracker.complete()
                }
            }
        }
    }
}
