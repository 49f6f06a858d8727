/*
 * Shows tyre pressure and temperature for four wheels on the host's binding. The first start
 * registers a UI callback with TyrePressureRepository and runs a TyreRefreshTask on the background
 * executor. Later calls only set active again. applySnapshot writes one snapshot into the eight
 * text views, using each value with its unit, or a unitless string when the value is not
 * displayable.
 */
package app.launcher.ui

import android.view.View
import android.widget.FrameLayout
import app.fileimport.RemindWorker
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.tyre.TyrePressureRepository
import com.fenvevia.qiangu.launcher.tyre.TyrePressureSnapshot
import com.fenvevia.qiangu.launcher.tyre.TyrePressureValues
import com.fenvevia.qiangu.launcher.tyre.TyreTemperatureValues

class TyrePressureDisplay(val host: MainActivity) {
    var started = false
    val snapshotCallback = RemindWorker(14, this)
    var active = false
    var refreshTask: TyreRefreshTask? = null
    var pendingUpdate = false
    var retryCount = 0
    
    /**
     * Only the first call resets retryCount, removes any refresh queued on the main handler and
     * subscribes, so the callback is added once per instance.
     */
    fun start() {
        if (started) {
            active = true
            return
        }
        started = true
        active = true
        retryCount = 0
        cancelRefresh()
       
        TyrePressureRepository.addUiCallback(snapshotCallback)
        host.backgroundExecutor.execute(TyreRefreshTask(this, 0))
    }
    
    fun cancelRefresh() {
        // A stored task is removed from the main handler's queue; with none stored, only the field
        // is cleared.
        refreshTask?.let(host.mainHandler::removeCallbacks)
        refreshTask = null
    }
    
    fun formatKpa(value: Int?): String {
        return if (TyrePressureValues.isDisplayableKpa(value)) {
            // value!! depends on isDisplayableKpa accepting only non-null values.
            host.getString(R.string.pressure_with_unit, value!!)
        } else {
            host.getString(R.string.pressure_without_unit)
        }
    }
    
    fun formatTempC(value: Int?): String {
        return if (TyreTemperatureValues.isDisplayableC(value)) {
            // value!! likewise depends on isDisplayableC accepting only non-null values.
            host.getString(R.string.temperature_with_unit, value!!)
        } else {
            host.getString(R.string.temperature_without_unit)
        }
    }
    
    companion object {
        @JvmStatic
        fun applySnapshot(display: TyrePressureDisplay, snapshot: TyrePressureSnapshot) {
            if (!display.host.hasBinding()) return
            val binding = display.host.binding()
            // Pressures go to textTen, textTwelve, textFourteen and textSixteen, and temperatures
            // to the odd-numbered views, each in the order left front, right front, left rear,
            // right rear. Nothing is written without a binding.
            binding.textTen.text = display.formatKpa(snapshot.leftFrontKpa)
            binding.textTwelve.text = display.formatKpa(snapshot.rightFrontKpa)
            binding.textFourteen.text = display.formatKpa(snapshot.leftRearKpa)
            binding.textSixteen.text = display.formatKpa(snapshot.rightRearKpa)
            binding.textEleven.text = display.formatTempC(snapshot.leftFrontTempC)
            binding.textThirteen.text = display.formatTempC(snapshot.rightFrontTempC)
            binding.textFifteen.text = display.formatTempC(snapshot.leftRearTempC)
            binding.textSeventeen.text = display.formatTempC(snapshot.rightRearTempC)
        }

        @JvmStatic
        fun View.setFrameGravity(gravity: Int) {
            // Views whose parameters are not FrameLayout.LayoutParams are left unchanged.
            // Assigning the parameters back makes the view pick up the new gravity.
            val params = layoutParams as? FrameLayout.LayoutParams ?: return
            params.gravity = gravity
            layoutParams = params
        }
    }
}
