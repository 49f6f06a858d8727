/*
 * Runs one of four jobs picked by kind. Kind 0 and the last kind reschedule themselves on a main
 * handler. Kind 0 keeps reposting while a door is open and both sound switches are on. The last
 * kind keeps going only while it is TrafficLightManager.seedTask, so replacing seedTask ends that
 * loop.
 */
package app.cynetor

import android.os.Looper
import android.os.Trace
import androidx.emoji2.text.EmojiCompat
import app.rentalor.TaskRunnable
import app.trafficlight.TrafficLightManager

/**
 * Shared runnable. Kind 0 repeats the still-door sound at the configured interval, kind 1 does
 * nothing, kind 2 loads EmojiCompat, any other kind is the one-second [TrafficLightManager] tick.
 */
class PeriodicTask(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val context = CyneTorSound.appContext ?: return
                if (CyneTorSound.anyOpen() &&
                    DoorWarningController.isSoundWarningEnabled(context) &&
                    DoorWarningController.isStillSoundEnabled(context)
                ) {
                    // Prefer the last door that sounded while it is still open.
                    val last = CyneTorSound.lastPosition
                    // Keep the last door that sounded while it is still open, otherwise use the
                    // first open door. With neither, nothing plays this round, but the task still
                    // reposts.
                    var target: DoorPosition? = if (CyneTorSound.isOpen(last)) last else null
                    if (target == null) {
                        target = CyneTorSound.firstOpenDoor()
                    }
                    if (target != null) {
                        CyneTorSound.playAt(target, DoorMotion.STILL)
                    }
                    // For example, an interval of 5 seconds reposts the task 5000 ms later.
                    CyneTorSound.mainHandler.postDelayed(this, DoorWarningController.getSoundIntervalSec(context) * 1000L)
                } else if (CyneTorSound.pendingTask === this) {
                    CyneTorSound.pendingTask = null
                }
            }
            1 -> Unit
            2 -> {
                try {
                    Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run")
                    if (EmojiCompat.isConfigured()) {
                        EmojiCompat.get().load()
                    }
                } finally {
                    Trace.endSection()
                }
            }
            else -> {
                if (TrafficLightManager.seedTask === this && TrafficLightManager.appContext != null) {
                    if (TrafficLightManager.lastCross != null) {
                        val task = TaskRunnable(TrafficLightManager.generation, 9, false)
                        // TaskRunnable runs inline on the main thread and is posted there
                        // otherwise. It is built only while lastCross is set.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            task.run()
                        } else {
                            TrafficLightManager.mainHandler.post(task)
                        }
                    }
                    // seedTask is checked again before reposting, so the tick stops once it has
                    // been replaced.
                    if (TrafficLightManager.seedTask === this) {
                        TrafficLightManager.mainHandler.postDelayed(this, 1000L)
                    }
                }
            }
        }
    }
}
