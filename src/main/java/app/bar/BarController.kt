/*
 * Controls the two hint bars from the main thread: delayed hide runnables, immediate hiding, a
 * one-shot engine start request and the end of the pending-hide state. cancelAll ends the pending
 * state first, then drops any queued hide runnables, then hides both bars. The requested flag
 * links the calls: startEngine sets it and dismiss clears it, so after a dismissal the engine can
 * be asked to start once more.
 */
package app.bar

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.boot.NavBarAcBridge
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * 导航栏上下两条提示条的控制器：延迟隐藏调度、收起提示条、引擎启动请求。
 *
 * @param host        宿主 Activity（用于 [NavBarAcBridge.startEngine]）
 * @param onDismiss   结束待隐藏状态时的回调
 */
internal class BarController(
    private val host: MainActivity,
    private val onDismiss: () -> Unit,
    private val connection: (Int) -> Unit,
) {
    /**
     * Bound to the main looper, so any runnable posted here, such as a hide task, runs on the UI
     * thread where views may be changed.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 上下两条 bar 及其文字、进度条
    private var topBar: LinearLayout? = null
    private var bottomBar: LinearLayout? = null
    private var topLabel: TextView? = null
    private var bottomLabel: TextView? = null
    private var topProgress: ProgressBar? = null
    private var bottomProgress: ProgressBar? = null

    // 延迟隐藏任务
    private val hideTopTask = HideTask(this, 0)
    /**
     * Kind 0 makes the task hide the top bar, and kind 1 makes it hide the bottom one, per
     * HideTask.run.
     */
    private val hideBottomTask = HideTask(this, 1)

    // 复用的矩形
    private val hitRect = Rect()

    private var phase: Int = 0
    private var hidePending: Boolean = false
    private var requested: Boolean = false
    private var visible: Boolean = false
    private var activeIndex: Int = -1
    private var touchX: Float = 0f
    private var touchY: Float = 0f
    private var thresholdDp: Float = 40f

    /**
     * 结束待隐藏状态，取消两条 bar 的延迟隐藏任务并立即隐藏两条 bar。
     */
    fun cancelAll() {
        if (hidePending) {
            // onDismiss fires before the bars are hidden, so the callback still sees them in their
            // current state.
            dismiss()
        }
        // Removing both runnables means no delayed hide from earlier posts fires after this call
        // returns.
        handler.removeCallbacks(hideTopTask)
        handler.removeCallbacks(hideBottomTask)
        hideTop()
        hideBottom()
    }

    /**
     * 仅在待隐藏时生效：清除待隐藏与请求标记并回调 [onDismiss]。
     */
    fun dismiss() {
        // Repeat calls do nothing, so onDismiss runs at most once for each pending period.
        if (!hidePending) return
        hidePending = false
        // Clearing this lets a later startEngine send a fresh request.
        requested = false
        onDismiss()
    }

    /**
     * 只请求一次引擎启动，启动失败时忽略。
     */
    fun startEngine() {
        if (requested) return
        // Set before the call, so a start that throws still counts as requested and is not retried
        // until dismiss clears the flag.
        requested = true
        try {
            NavBarAcBridge.startEngine(host)
        } catch (e: Throwable) {
        }
    }

    // ─────── 隐藏 ───────

    /**
     * 隐藏 BOTTOM bar：取消动画，透明并设为 GONE。
     */
    fun hideBottom() {
        val root = bottomBar ?: return
        // Cancelling a running animation first stops it from changing alpha again after alpha is
        // forced to 0.
        root.animate().cancel()
        root.alpha = 0f
        root.visibility = View.GONE
    }

    /**
     * Same steps as hideBottom for the top bar, and does nothing while the bar is null.
     */
    fun hideTop() {
        val root = topBar ?: return
        root.animate().cancel()
        root.alpha = 0f
        root.visibility = View.GONE
    }
}
