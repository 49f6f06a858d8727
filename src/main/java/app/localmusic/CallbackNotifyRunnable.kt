/*
 * Delivers the current library snapshot first to every registered listener, then to each
 * completion callback held in the shared reference, and finally starts a rescan if the shared flag
 * is set.
 */
package app.localmusic

import android.content.Context
import kotlin.jvm.internal.Ref

class CallbackNotifyRunnable(
    private val completionCallbacks: Ref.ObjectRef<List<(LibrarySnapshot) -> Unit>>,
    private val rescanFlag: Ref.BooleanRef,
    private val context: Context?,
    private val caseId: Int
) : Runnable {
    override fun run() {
        // The snapshot is read once, so every callback gets the same value.
        val j = LocalMusicState.snapshot
        // A failing callback must not keep the others from being notified
        for (callback in LocalMusicState.listeners) {
            try {
                callback.invoke(j)
            } catch (error: Throwable) {
            }
        }
        for (completion in completionCallbacks.element) {
            try {
                completion.invoke(j)
            } catch (error: Throwable) {
            }
        }
        if (rescanFlag.element) {
            LocalMusicState.rescan(context!!)
        }
    }
}
