package app.boot

/**
 * The nav-bar climate block's [AcStateListener]: each published state lands in [view]'s fields,
 * every control showing the state its click toggles (see ToolbarClickListener), and only the
 * changed fields are redrawn.
 */
class TopHubTile(val view: NavBarAcView) : AcStateListener {
    override fun onStateChanged(
        powerOn: Boolean, temp: Int, passengerTemp: Int, wind: Int,
        compressorOn: Boolean, windMode: Int, cycleInternal: Boolean, zoneDual: Boolean,
        frontDefrost: Boolean, rearDefrost: Boolean, ventilationOn: Boolean, autoMode: Boolean,
    ) {
        val v = view
        // Before the bridge reports ready the block keeps its "--" state.
        if (!v.registered || !v.poweredByApp) return
        val power = v.powerOn != powerOn
        val left = v.leftTemp != temp
        val right = v.rightTemp != passengerTemp
        val windChanged = v.windLevel != wind
        val mode = v.modeActive != compressorOn
        val direction = v.windDirection != windMode
        // The mode toggle switches the air cycle: outside air shows as its "auto" icon.
        val auto = v.autoMode != !cycleInternal
        val title = v.titleTextActive != zoneDual
        val button1 = v.button1Active != frontDefrost
        val button2 = v.button2Active != rearDefrost
        val button3 = v.button3Active != ventilationOn
        val button4 = v.button4Active != autoMode
        v.powerOn = powerOn
        v.leftTemp = temp
        v.rightTemp = passengerTemp
        v.windLevel = wind
        v.modeActive = compressorOn
        v.windDirection = windMode
        v.autoMode = !cycleInternal
        v.titleTextActive = zoneDual
        v.button1Active = frontDefrost
        v.button2Active = rearDefrost
        v.button3Active = ventilationOn
        v.button4Active = autoMode
        v.refreshFields(power, left, right, windChanged, mode, direction, auto, title, button1, button2, button3, button4)
    }

    override fun onConnection() {
        view.onConnectionChanged()
        view.refreshConnection()
    }

    override fun onPowerReading() {
        view.refreshConnection()
    }
}
