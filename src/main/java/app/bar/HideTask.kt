/*
 * Runnable that, when run, hides one of its owner's bars, chosen by kind.
 */
package app.bar

// 延迟隐藏任务：kind 为 0 时隐藏上条，其余隐藏下条
internal class HideTask(
    val owner: BarController,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> owner.hideTop()
            else -> owner.hideBottom()
        }
    }
}
