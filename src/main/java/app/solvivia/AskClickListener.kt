/*
 * Handles the confirm button of a rule prompt by queuing the worker-thread AskRunnable on the
 * engine executor.
 */
package app.solvivia

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import kotlin.jvm.internal.Ref

class AskClickListener(
    private val handedToWorker: Ref.BooleanRef,
    private val rule: VehicleRule,
    private val context: Context,
    private val reason: String,
    private val doorEdge: Pair<DoorConfig, Boolean>?,
    private val requireGear: Int?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The flag is set before enqueuing, so it stays true even if execute throws. The catch
        // then releases the ask through finishAsk itself.
        handedToWorker.element = true
        try {
            SolviViaEngine.executor.execute(AskRunnable(this.context, this.rule, this.reason, this.doorEdge, this.requireGear))
        } catch (throwable: Throwable) {
            SolviViaEngine.finishAsk(this.context, this.rule)
            Log.w("SolviViaEng", "ask enqueue failed rule=" + this.rule.id, throwable)
        }
    }
}
