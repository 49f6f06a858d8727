package app.launcher.ui

class DeferredActionRunnable(private val granted: Boolean,
    private val onGranted: () -> Unit,
    private val onNeedDialog: () -> Unit,
    private val kind: Int) : Runnable {

    /**
     * Calls onGranted when access was granted, otherwise asks for the dialog.
     */
    override fun run() {
        if (kind == 0) {
            if (granted) onGranted() else onNeedDialog()
        } else {
            if (granted) onGranted() else onNeedDialog()
        }
    }
}
