/*
 * Shows the nav bar's CPU and memory usage labels and values and colours them. The labels get one
 * colour from the night-mode check; each value gets a colour that TextColorCalc derives from its
 * parsed usage, for LiftHelper.CPU or LiftHelper.MEM respectively. cpuText and memText hold the
 * latest value text, and the views' current text is used while they are empty. updateTask runs on
 * a main-looper handler, and cancelPending removes it from that handler only while pending is set.
 */
package app.launcher.nav

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.boot.CoverUtils
import app.boot.HaloStyler
import app.boot.LauncherHelper
import app.boot.LiftHelper
import app.boot.TextColorCalc
import app.dock.pip.DelayedTaskRunnable
import app.launcher.ui.DispatchTask
import com.fenvevia.qiangu.launcher.R
import java.util.concurrent.atomic.AtomicBoolean

class SystemStatusPanel(
    context: Context,
    navBarRoot: View
) {
    val context = context

    init {
        // Only checked to exist; the view itself is not kept.
        val masterView: View = navBarRoot.findViewById(R.id.system_status_master)
    }

    /**
     * Each view is declared non-null, so a missing id makes construction fail with a
     * NullPointerException.
     */
    val rootView: View = navBarRoot.findViewById(R.id.system_status_inner)
    val cpuLabel: TextView = navBarRoot.findViewById(R.id.cpu_usage_label)
    val cpuValue: TextView = navBarRoot.findViewById(R.id.cpu_usage_value)
    val memLabel: TextView = navBarRoot.findViewById(R.id.memory_usage_label)
    val memValue: TextView = navBarRoot.findViewById(R.id.memory_usage_value)
    val handler = Handler(Looper.getMainLooper())
    val pending = AtomicBoolean(false)
    var cpuText = ""
    var memText = ""
    /**
     * A single instance, so that removeCallbacks in cancelPending can find the queued post.
     */
    val updateTask = DelayedTaskRunnable(8, this)

    fun applyColors() {
        // Runs before the night-mode checks below and in refreshTextColors.
        LauncherHelper.syncDesktopNightMode(context)
        val color = if (CoverUtils.isNightMode(context)) {
            LauncherHelper.getPrimaryTextColor(context)
        } else {
            NORMAL_LABEL_COLOR
        }
        cpuLabel.setTextColor(color)
        memLabel.setTextColor(color)
        HaloStyler.applyOutlineAll(color, cpuLabel, memLabel)
        // The value colours are recomputed after the labels, using the same base colour.
        refreshTextColors()
    }

    fun refreshTextColors() {
        // If nothing is cached yet, the text the view already shows is parsed instead.
        val cpuRaw = if (cpuText.isEmpty()) cpuValue.text.toString() else cpuText
        // The base colour matches the labels; the night flag and the metric are passed along so
        // TextColorCalc can vary the value colour by usage.
        val cpuResult = TextColorCalc.colorFor(
            TextColorCalc.parseUsage(cpuRaw),
            if (CoverUtils.isNightMode(context)) LauncherHelper.getPrimaryTextColor(context) else NORMAL_LABEL_COLOR,
            CoverUtils.isNightMode(context),
            LiftHelper.CPU
        )
        cpuValue.setTextColor(cpuResult)
        HaloStyler.applyOutline(cpuValue, cpuResult)

        // Follows the same fallback and colour rules as the CPU value, applied to memory.
        val memRaw = if (memText.isEmpty()) memValue.text.toString() else memText
        val memResult = TextColorCalc.colorFor(
            TextColorCalc.parseUsage(memRaw),
            if (CoverUtils.isNightMode(context)) LauncherHelper.getPrimaryTextColor(context) else NORMAL_LABEL_COLOR,
            CoverUtils.isNightMode(context),
            LiftHelper.MEM
        )
        memValue.setTextColor(memResult)
        HaloStyler.applyOutline(memValue, memResult)
    }

    /** The chip name read by AcIntReader kind 24 is shown as a toast (DispatchTask kind 11). */
    fun setChipName(chipName: String) {
        // Calls run() directly, so the task runs at once on the calling thread without being
        // posted.
        DispatchTask(this, 11, chipName).run()
    }

    fun cancelPending() {
        // compareAndSet clears the flag and removes the queued task in one step, only if the flag
        // was set, so a second call does nothing.
        if (pending.compareAndSet(true, false)) {
            handler.removeCallbacks(updateTask)
        }
    }

    private companion object {
        // Label colour used when the night-mode check is false.
        const val NORMAL_LABEL_COLOR = 0xFFB0B3B8.toInt()
    }
}
