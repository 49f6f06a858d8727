package app.launcher.ui

import app.rentalor.EngineStateMonitor
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * The engine card: while started it holds a subscription to [EngineStateMonitor] and shows the
 * engine and motor speeds on the card's two gauges.
 */
class EngineCardController(val activity: MainActivity) {
    private var started = false

    private val onSnapshot: () -> Unit = { render() }

    fun start() {
        if (started) return
        started = true
        EngineStateMonitor.callbacks.addIfAbsent(onSnapshot)
        EngineStateMonitor.start(activity)
        render()
    }

    fun stop() {
        if (!started) return
        started = false
        EngineStateMonitor.callbacks.remove(onSnapshot)
        EngineStateMonitor.stop()
    }

    private fun render() {
        if (!started || !activity.isReady()) return
        val snapshot = EngineStateMonitor.getSnapshot()
        val binding = activity.binding()
        binding.gaugeLeft.contentDescription = if (snapshot.engineReadFail) "--" else "${snapshot.rpm} rpm"
        binding.gaugeRight.contentDescription = if (snapshot.motorReadFail) "--" else "${snapshot.motorRpm} rpm"
        binding.gaugeLeft.invalidate()
        binding.gaugeRight.invalidate()
    }
}
