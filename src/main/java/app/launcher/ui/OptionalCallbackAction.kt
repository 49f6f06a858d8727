package app.launcher.ui

import app.boot.NavBarBootCoordinator

class OptionalCallbackAction(private val mode: Int,
    private val callback: (() -> Unit)?) : () -> Unit {

    /**
     * Mode 0 tolerates a null callback; other modes require one and throw otherwise.
     */
    override fun invoke() {
        if (mode == 0) {
            callback?.invoke()
        } else {
            if (mode == 1) {
                callback!!.invoke()
            } else {
                NavBarBootCoordinator.homePinQueued = false
                callback!!.invoke()
            }
        }
    }
}
