/*
 * Wraps a no-argument block as a Runnable that runs the block once per run() call and discards
 * anything it throws. Each constructor fixes the block, a label and a kind. The second constructor
 * stores a SwitchTask as the block and gives it a fixed label. All four kind branches run the
 * block the same way, so the kind does not change what run() does.
 */
package app.localmusic

import app.launcher.task.SwitchTask

class BlockRunner : Runnable {

    private val kind: Int
    private val block: () -> Any?
    private val label: String

    constructor(block: () -> Any?, label: String, kind: Int) {
        this.kind = kind; this.block = block; this.label = label
    }

    constructor(target: SwitchTask, kind: Int) {
        this.kind = kind; block = target; label = "清续播失败"
    }

    override fun run() {
        when (kind) {
            0 -> {
                val block = block; val label = label
                // runCatching catches any Throwable, including Errors, so nothing thrown by the
                // block propagates out of run() to the thread or executor that called it.
                val result = runCatching { block() }
                if (result.exceptionOrNull() != null) {
                    // Failures are ignored.
                }
                return
            }
            1 -> {
                val block = block; val label = label
                val result = runCatching { block() }
                if (result.exceptionOrNull() != null) {
                    // Failures are ignored.
                }
                return
            }
            2 -> {
                val block = block; val label = label
                val result = runCatching { block() }
                if (result.exceptionOrNull() != null) {
                    // Failures are ignored.
                }
                return
            }
            else -> {
                val block = block; val label = label
                val result = runCatching { block() }
                if (result.exceptionOrNull() != null) {
                    // Failures are ignored.
                }
                return
            }
        }
    }
}
