package app.launcher.ui

import app.boot.AdbStateNotifier

/** Reads the ADB state again after a toggle that did not connect, and redraws the status icons. */
class EntityDao(private val owner: LocalAdbAuthorizer, private val kind: Int) : Runnable {
    override fun run() {
        val host = owner.host
        if (!host.isAlive()) return
        AdbStateNotifier.refresh(host)
        host.refreshWidgets()
    }
}
