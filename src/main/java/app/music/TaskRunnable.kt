package app.music

import android.content.Context
import android.util.Log

/**
 * kind picks the branch: 0 applies the boot source (one queued try of
 * [MediaBootManager.scheduleBootApply]).
 */
class TaskRunnable(val target: Any?, val value: Int, val extra: Int, val kind: Int) : Runnable {
    constructor(value: Int, context: Context, extra: Int) : this(context, value, extra, 0)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (this.kind) {
            0 -> {
                // Only the newest boot attempt may apply the source
                if (value != MediaBootManager.generation) return
                val ctx = target as Context
                val source = MembershipStatus.bootSource(ctx)
                val applied = MediaBootManager.applyNow(ctx, source)
                // extra is a zero-based try count and is logged one-based, so extra 0 prints
                // try=1.
                Log.i("MediaBootSource", "boot apply try=${extra + 1} source=${source.label} ok=$applied")
                // A failed try leaves the other queued tries in place.
                if (!applied) return
                MediaBootManager.cancelPending()
            }
            // Kind 1 (a retry hop through a RetryScheduler), kinds 2 and 3 (a list adapter's
            // range and size observers) and the nav-bar climate state read name classes that
            // exist nowhere in the program (the nav-bar bridge reads its state itself), and
            // nothing constructs them; they stay out of the build (see README).
            else -> Unit
        }
    }
}
