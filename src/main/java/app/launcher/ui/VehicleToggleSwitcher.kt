package app.launcher.ui

import android.content.Context
import app.callback.Dispatcher
import app.callback.ResultCallback
import com.fenvevia.qiangu.launcher.charging.WirelessChargingRepository
import com.fenvevia.qiangu.launcher.light.DaytimeLightRepository
import com.fenvevia.qiangu.launcher.light.ReadingLightRepository
import com.fenvevia.qiangu.launcher.setting.EnergyFeedbackRepository

/**
 * The switcher of a desktop vehicle toggle ([ViewToggleController.switcher]): dispatch(context,
 * on, answer) writes the state through the tile's repository off the main thread, and answer gets
 * true once the car took it. Kind 0 is the daytime light, 1 strong energy recovery, 2 the reading
 * light, 3 wireless charging.
 */
class VehicleToggleSwitcher(private val kind: Int) : Dispatcher {
    override fun dispatch(first: Any?, second: Any?, third: Any?) {
        val context = first as Context
        val on = second as Boolean
        @Suppress("UNCHECKED_CAST")
        val answer = third as ResultCallback
        when (kind) {
            0 -> BackgroundExecutors.primaryExecutor.execute { answer(DaytimeLightRepository.setOn(context, on)) }
            1 -> EnergyFeedbackRepository.setStrongAsync(context, on) { answer(it) ?: Unit }
            2 -> BackgroundExecutors.primaryExecutor.execute { answer(ReadingLightRepository.setOn(context, on)) }
            else -> WirelessChargingRepository.setOnAsync(context, on, answer)
        }
    }
}
