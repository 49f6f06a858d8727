package app.launcher.ui

class ConditionalDisplayAction(private val owner: DisplayController,
    private val left: Int, private val top: Int,
    private val right: Int, private val bottom: Int,
    private val muted: Boolean, private val looping: Boolean) : () -> Unit {

    /**
     * The gauge update is dropped unless owner is started when this runs.
     */
    override fun invoke() {
        if (owner.started) {
            owner.updateGauges(left, top, right, bottom, muted, looping)
        }
    }
}
