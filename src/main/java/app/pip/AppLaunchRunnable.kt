/*
 * Runs one of two jobs, chosen by which constructor built it. Kind 0 launches a package on a
 * display for a PipSurfaceController and checks for staleness before and after the launch. It then
 * posts either the result (MultiTaskRunnable) or a resume (PipStartRunnable) to the controller's
 * main handler. Kind 1 applies an A/C snapshot through NavBarAcBridge, but only while the engine
 * state still matches the stamps captured at construction.
 */
package app.pip

import android.content.Context
import app.boot.NavBarAcBridge
import app.launcher.ui.MultiTaskRunnable
import com.fenvevia.qiangu.launcher.ac.AcStateSnapshot
import app.log.Logger

/**
 * 分发器:kind=0 → PIP 拉起应用任务 / kind=1 → A/C 快照填充。
 */
internal class AppLaunchRunnable : Runnable {

    /**
     * Chooses the branch in run; the controller constructor sets 0 and the snapshot constructor
     * sets 1, and no other value is ever assigned.
     */
    private val kind: Int

    // kind = 0 专用
    private val target: PipSurfaceController?

    // kind = 1 专用
    constructor(sessionId: Int, userId: Int, payload: AcStateSnapshot,
                packageName: String) {
        // In snapshot mode, sessionId and userId act as a generation stamp that run compares
        // against the bridge's boot counter and engine restart count.
        this.kind = 1
        this.sessionId = sessionId
        this.userId = userId
        this.target = null
        this.payload = payload
        this.packageName = packageName
    }

    var sessionId: Int
        private set
    var userId: Int
        private set

    /**
     * Holds a Context in kind 0 and an AcStateSnapshot in kind 1; run casts it back according to
     * kind.
     */
    private var payload: Any?
    private var packageName: String

    constructor(controller: PipSurfaceController, sessionId: Int,
                packageName: String, context: Context?, targetDisplayId: Int) {
        this.kind = 0
        this.target = controller
        this.sessionId = sessionId
        this.packageName = packageName
        this.payload = context
        // In this mode the userId field carries the target display id, which is passed to
        // PipLauncher.launchOnDisplay and MultiTaskRunnable.
        this.userId = targetDisplayId
    }

    override fun run() {
        when (kind) {
            0 -> {
                val owner = target!!
                val resumeTarget = payload as Context?
                val sessionHandler = owner.mainHandler
                // If the controller has moved on to another session or package, the launching flag
                // is cleared and resuming is handed back to the main thread without launching.
                if (owner.isStale(sessionId, packageName)) {
                    owner.launching.set(false)
                    sessionHandler.post(PipStartRunnable(owner, resumeTarget, 0))
                    return
                }
                // Any throwable becomes a LaunchFailure carrying its message, or the class name
                // when the message is null, so a result always exists for the second check.
                val launchResult: LaunchResult = try {
                    PipLauncher.launchOnDisplay(userId, resumeTarget!!, packageName)
                } catch (ex: Throwable) {
                    Logger.d("\u62c9\u8d77\u5e94\u7528\u5931\u8d25 pkg=$packageName")
                    LaunchFailure(
                        ex.message ?: ex.javaClass.simpleName)
                }
                // Staleness is checked again because the session may change during the launch; a
                // result for an outdated session is dropped and the controller is resumed instead.
                if (owner.isStale(sessionId, packageName)) {
                    owner.launching.set(false)
                    sessionHandler.post(PipStartRunnable(owner, resumeTarget, 1))
                } else {
                    sessionHandler.post(MultiTaskRunnable(
                        owner, sessionId, packageName, resumeTarget, userId, launchResult))
                }
            }
            1 -> {
                val snapshot = payload as AcStateSnapshot
                // Drops the snapshot if the engine stopped, restarted or rebooted since
                // construction; for example, sessionId 3 against a bootCounter of 4 returns
                // without applying.
                if (!NavBarAcBridge.engineRunning.get() || sessionId != NavBarAcBridge.bootCounter.get() ||
                    userId != NavBarAcBridge.engineRestartCount.get()) {
                    return
                }
                packageName + ":fill"
                NavBarAcBridge.applySnapshot(snapshot)
            }
        }
    }
}
