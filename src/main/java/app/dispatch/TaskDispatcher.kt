package app.dispatch

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import app.boot.LauncherHelper
import app.boot.NavCardController
import app.boot.PanelCallback
import app.boot.ThemeSchedule
import app.launcher.ui.DialogHelper
import app.music.MusicPlaybackSnapshot
import app.settings.ItemClickTask
import app.solvivia.DoorLiveState
import app.solvivia.SolviViaEngine
import com.fenvevia.qiangu.launcher.AppListActivity
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.util.Arrays
import java.util.concurrent.CountDownLatch

/**
 * Runs one of several deferred actions, selected by [taskType], on [target] with [payload].
 */
class TaskDispatcher (val target: Any?, val taskType: Int, val payload: Any?) : Runnable {
    override fun run() {
        // taskType selects the branch. target and payload must have the types that branch casts
        // to, or a ClassCastException is thrown.
        when (taskType) {        0 -> {
            val source = target as k1.l_2
            val gate = payload as k1.m0_2
            (source.m as i0.q_2).e(-1, A1.a_2(source, gate))
        }

        1 -> {
            val holder = target as k1.s0_2
            val items = (payload as P2.N_2).i()
            val pair = holder.d
            val n = pair.n as String?
            val o = pair.o as String?
            val task = (holder.e.m as k1.o0_2)
            task.q.a.e(items)
            val calc = (task.q)
            // Each of g and n is overwritten only when the matching value from the pair is
            // non-null.
            if (n != null) {
                calc.g = n
            }
            if (o != null) {
                calc.n = o
            }
            task.r = null
            // The state v is advanced before each step's work, so a step that throws still leaves
            // the next state recorded.
            when (task.v) {

                1 -> {
                    task.v = 2

                    val appInfo = task.t
                    val result = appInfo.b()

                    val newGroups = ArrayList<k1.y_2>()

                    for (i in 0 until appInfo.a.size) {

                        val group = appInfo.a[i] as k1.y_2
                        val oldList = group.a

                        val newList = ArrayList<k1.x_2>()

                        for (j in 0 until oldList.size) {

                            val spec = oldList[j] as k1.x_2
                            val specResult = spec.a()

                            // Only the first spec of each group has its timeline offset rebuilt.
                            // The others are copied after e().
                            if (j == 0) {

                                val holder = spec.a
                                val timelineBuilder = holder.e.a()
                                val currentOffset = holder.e.a

                                timelineBuilder.d(currentOffset + i0.A_2.O(0L))

                                val updatedTimeline = timelineBuilder.a()

                                val paramBuilder = holder.a()
                                paramBuilder.b(updatedTimeline)

                                specResult.d(paramBuilder.a())
                            }

                            specResult.e()

                            newList.add(
                                specResult.a()
                            )
                        }

                        newGroups.add(
                            k1.y_2(newList)
                        )
                    }

                    result.c(newGroups)

                    result.a()

                    task.s.b()

                    throw NullPointerException()
                }
                2 -> {
                    task.s = null
                    task.v = 3
                    k1.c0_2.x
                    throw NullPointerException()
                }
                3 -> {
                    task.v = 4

                    throw NullPointerException()
                }
                5 -> {
                    task.v = 6

                    val appInfo = task.t
                    i0.b_2.k(appInfo)
                    val group = appInfo.a[0] as k1.y_2
                    val spec = group.a[0] as k1.x_2

                    val intervalParams = task.w
                    i0.b_2.k(intervalParams)

                    val targetFrames = spec.a.e
                    val startFrames = targetFrames.b

                    val result = k1.v_2.a(
                        task.t,
                        intervalParams.b,
                        targetFrames.c,
                        intervalParams.a,
                        true,
                        true
                    )

                    i0.b_2.k(task.s)
                    task.s.b()
                    val client = task.s

                    // For example, an interval b of 300 frames with 120 start frames leaves 180
                    // frames.
                    val remainingFrames = intervalParams.b - startFrames

                    task.e(
                        result,
                        client,
                        task.p,
                        remainingFrames
                    )

                }
                6 -> {
                    task.w = null
                    calc.p = 1
                    k1.o0_2.b(task)
                }
                else -> {
                    k1.o0_2.b(task)
                }
            }
        }
        2 -> {
            val rule = target as DoorLiveState

            // The id is removed from the scheduled map before the click task is queued, so the
            // same id can be scheduled again.
            SolviViaEngine.scheduledRunnables.remove(rule.id)

            SolviViaEngine.executor.execute(ItemClickTask(payload as Context, 18))
        }
        3 -> {
            val callback = target as m0.a_2
            callback.d.b(f0.j0_2.a(payload as Exception))
        }
        4 -> {
            val completion = target as m0.x_2
            val l = (payload as D.d_2).l_3
            completion.f.i()
        }
        5 -> {
            val completion = target as m0.x_2
            val d = f0.j0_2.a(payload as InterruptedException)
            completion.f.b(d)
        }
        6 -> {
            val latchWaiter = target as m0.C_2
            val latch = payload as CountDownLatch
            val runnable = m0.B_2(latchWaiter, latch, 1)
            latchWaiter.l.e(runnable)
        }
        7 -> {
            val deferred = target as m0.D_2
            val d = f0.j0_2.a(payload as InterruptedException)
            deferred.k.b(d)
        }
        8 -> {
            val deferred = target as m0.D_2
            val d = f0.j0_2.a(payload as Exception)
            deferred.k.b(d)
        }
        9 -> {
            val deferred = target as m0.D_2
            val d = f0.j0_2.a(payload as i0.k_2)
            deferred.k.b(d)
        }
        10 -> {
            val deferred = target as m0.D_2
            val p = payload as i0.u_2
            deferred.k.c(p.a, p.b)
        }
        11 -> {
            val errorSink = target as k1.t0_2
            val d = f0.j0_2.a(payload as InterruptedException)
            errorSink.p.b(d)
        }
        12 -> {
            val errorSink = target as k1.t0_2
            val d = payload as Exception
            // An exception that is already f0.j0_2 is passed on as is, so it is not wrapped twice.
            val residual = if (d is f0.j0_2) d else f0.j0_2.a(d)
            errorSink.p.b(residual)
        }
        13 -> {
            val holder = target as I0.d_2
            val state = holder.n as m0.Z_2
            val error = payload as f0.j0_2
            state.o.b(error)
        }
        14 -> {
            val request = payload as m0.h0_2
            val runner = target as m0.i0_2
            try {
                // A failure from the request goes to the runner and is not rethrown.
                request.run()
            } catch (e: Exception) {
                runner.b(e)
            }
        }
        15 -> {
            val wrapper = target as launcher.dispatch.E_2
            val update = payload as g1.w_2
            val seek = update.d

            // D counts updates still owed: each update subtracts its c, and the rest of this
            // branch runs only once D reaches zero. With D = 3, an update with c = 2 leaves 1 and
            // returns; a later one with c = 1 brings it to 0 and continues.
            val value = wrapper.D - update.c
            wrapper.D = value

            // The seek flag and E are stored before the zero check, so a seek reported by an
            // earlier partial update still counts when the last one arrives.
            if (seek) {
                wrapper.E = update.e
                wrapper.F = true
            }

            if (value != 0) return

            val playbackInfo = update.f as n0.a0_2
            val timeline = playbackInfo.a

            // When the timeline goes from non-empty to empty, b0 is reset to -1 and c0 to 0.
            if (!wrapper.a0.a.q() && timeline.q()) {
                wrapper.b0 = -1
                wrapper.c0 = 0L
            }

            if (!timeline.q()) {

                val timelines = Arrays.asList(*(timeline as n0.f0_2).h)

                // The entries of o are matched to timelines by index, so both lists must be the
                // same length.
                i0.b_2.n(timelines.size == wrapper.o.size)

                for (i in timelines.indices) {
                    wrapper.o[i].b = timelines[i]
                }
            }

            var hasDiscontinuityReason = false

            // This sentinel is passed to K unchanged unless a period change below replaces it.
            var discontinuityPositionMs = -9223372036854775807L

            if (wrapper.F) {

                // A discontinuity is reported only while F is set and either b or the position d
                // differs from the state held in a0.
                val isPeriodChanged =
                    playbackInfo.b != wrapper.a0.b ||
                            playbackInfo.d != wrapper.a0.s

                hasDiscontinuityReason = isPeriodChanged

                if (isPeriodChanged) {

                    val discontinuityStartPositionUs: Long

                    if (!timeline.q() && !playbackInfo.b.b()) {

                        val period = wrapper.n

                        timeline.h(
                            playbackInfo.b.a,
                            period
                        )

                        // The period offset e is added to d. For example, d = 5000 and e = 1000
                        // give 6000. With an empty timeline, or when b.b() holds, d is used alone.
                        discontinuityStartPositionUs =
                            playbackInfo.d + period.e

                    } else {

                        discontinuityStartPositionUs =
                            playbackInfo.d
                    }

                    discontinuityPositionMs =
                        discontinuityStartPositionUs
                }
            }

            // F is cleared after every completed update, so a later discontinuity needs a new
            // seek.
            wrapper.F = false

            wrapper.K(
                playbackInfo,
                1,
                hasDiscontinuityReason,
                wrapper.E,
                discontinuityPositionMs,
                -1
            )
        }
        16 -> {
            val message = payload as n0.d0_2
            target as launcher.dispatch.J_2
            try {
                synchronized(message) {}
                try {

                    message.a.a(
                        message.d,
                        message.e
                    )

                } finally {
                    // The message is marked with true even when delivery throws.
                    message.b(true)
                }
            } catch (e: n0.l_2) {

                // The error is logged and then rethrown wrapped in RuntimeException, so it still
                // reaches this thread.
                i0.b_2.B(
                    "ExoPlayerImplInternal",
                    "Unexpected error delivering message on external thread.",
                    e
                )

                throw RuntimeException(e)
            }
        }
        17 -> {
            val analyticsController = target as p0.r_2
            i0.A_2.a

            val analyticsCollector = analyticsController.b
                .l
                .r

            val eventBuilder = analyticsCollector.O()

            val id = payload as String

            analyticsCollector.P(
                eventBuilder,
                1012,
                o0.c(
                    eventBuilder,
                    id,
                    16
                )
            )
        }
        18 -> {
            val lyricsResult = target as app.dispatch.V_2
            val player = lyricsResult.m as p0.O_2
            val logger = player.R0

            val handler = logger.a
            // Without a handler, the event is dropped.
            if (handler != null) {
                val event = payload as p0.M_2
                handler.post(p0.n_2(logger, event, 1))
            }
        }
        19 -> {
            val slot = target as q0.f_2
            val host = slot.o

            // The slot is prepared and registered only when host.p is non-zero and slot.n is
            // false.
            if (host.p != 0 && !slot.n) {

                val period = host.t
                val params = payload as f0.q_2
                val isShortInput = false

                slot.m = host.g(
                    period,
                    slot.l,
                    params,
                    isShortInput
                )

                host.n.add(slot)
            }
        }
        20 -> {
            val sinkHost = target as u0.M_2

            val newDuration = payload as A0.E_2

            // L takes the new value only while D is null; otherwise it holds the sentinel-built
            // value.
            sinkHost.L = if (sinkHost.D == null) {
                newDuration
            } else {
                A0.w_2(-9223372036854775807L)
            }

            sinkHost.M = newDuration.k()

            // N is true only when S is false and k() returns the sentinel. N then selects 7 over 1
            // for O.
            sinkHost.N =
                !sinkHost.S &&
                        newDuration.k() == -9223372036854775807L

            sinkHost.O = if (sinkHost.N) 7 else 1

            // When H is set, r receives the values directly; otherwise w() runs.
            if (sinkHost.H) {
                sinkHost.r.t(
                    sinkHost.M,
                    newDuration.b(),
                    sinkHost.N
                )
            } else {
                sinkHost.w()
            }
        }
        21 -> {
            val activity = target as AppListActivity
            val content = payload as View

            // A panel is shown only on a live activity that has a container and no panel already
            // open.
            if (activity.isFinishing){
                return
            }

            if (activity.isDestroyed || activity.panelVisible || activity.panelContainer == null) {
                return
            }

            val overlayRoot = activity.overlayRoot()

            val textColor = LauncherHelper.getThemeTextColor(activity)

            val callback = PanelCallback(activity, 1)

            // isFirst is read before panelShownBefore is set, so it is true only on the first
            // show.
            val isFirst = !activity.panelShownBefore

            DialogHelper.showPanel(content, activity, overlayRoot, textColor, callback, activity.panelStyle, isFirst)

            activity.panelShownBefore = true
            activity.panelVisible = true
        }
        22 -> {
            val activity = target as MainActivity
            val action = payload as Function0<*>
            // The action is skipped once the activity is no longer alive. A failure is logged and
            // not rethrown.
            if (activity.isAlive()) {
                runCatching {
                    action.invoke()
                }.onFailure {
                    Log.e("BydLauncherCrash", "postToMainIfAlive action failed", it)
                }

            }
        }
        23 -> {
            val card = target as NavCardController
            val snapshot = payload as MusicPlaybackSnapshot
            // While the marquee is stopped, snapshots are dropped and the card keeps its old
            // state.
            if (!card.marqueeRunning) return

            card.mediaState = snapshot
            card.source = snapshot.source
            val sanitized = snapshot.navBarTitleLine
            if (sanitized != card.title) {
                card.title = sanitized
                card.setTitle(sanitized)
            } else if (card.titleSelected != card.isPlaying) {
                card.updateMarquee(card.isPlaying)
            }

            var drawableRef: Bitmap? = null
            // A recycled cover is treated as no cover, so the music-note placeholder is shown.
            val coverBmp = snapshot.cover?.takeUnless { it.isRecycled }
            if (coverBmp != null) {
                drawableRef = coverBmp
            }
            // A bitmap is keyed by identity and a title by its hash with the sign bit flipped. For
            // example, a hash of 97 gives -2147483551. The image is reloaded only when this key
            // changes.
            val iconKey = if (drawableRef != null) {
                System.identityHashCode(drawableRef)
            } else {
                sanitized.hashCode() xor Int.MIN_VALUE
            }
            if (card.pendingIconRes != iconKey) {
                card.pendingIconRes = iconKey
                if (drawableRef != null) {
                    card.icon.setImageBitmap(drawableRef)
                    card.setCardActive(true)
                } else {
                    card.icon.setImageResource(R.drawable.widget_music_note)
                    card.setCardActive(false)
                }
            }

            // Only touch the transport controls when their state actually changed.
            val nextPillPlaying = snapshot.playing
            val nextHasMedia = snapshot.transportEnabled
            val nextPlayRes = if (nextPillPlaying) R.drawable.button_widget_pause else R.drawable.button_widget_play
            // The tag on prevButton holds the last play/pause resource, so the image is reset only
            // when that resource changes.
            val needsTransportBatch =
                nextPillPlaying != card.loading ||
                    nextHasMedia != card.hasMedia ||
                    card.prevButton.tag != nextPlayRes ||
                    card.prevButton.isEnabled != nextHasMedia ||
                    card.nextButton.isEnabled != nextHasMedia
            if (!needsTransportBatch) return

            card.loading = nextPillPlaying
            card.hasMedia = nextHasMedia
            // With no media, both buttons are disabled and dimmed to 0.55 alpha.
            val controlAlpha = if (nextHasMedia) 1.0f else 0.55f
            card.prevButton.isEnabled = nextHasMedia
            card.nextButton.isEnabled = nextHasMedia
            card.prevButton.alpha = controlAlpha
            card.nextButton.alpha = controlAlpha
            if (card.prevButton.tag != nextPlayRes) {
                card.prevButton.tag = nextPlayRes
                card.prevButton.setImageResource(nextPlayRes)
                NavCardController.refreshColor(card)
            }
        }
        24 -> {
            val context = target as Context
            ThemeSchedule.applySchedule(
                context,
                (payload as Intent?)?.action ?: "clock"
            )
        }
        25 -> {
            val hostActivity = target as p0.r_2
            i0.A_2.a

            val source = hostActivity
                .b
                .l

            val info = payload as f0.p0_2

            source.Y = info

            val message = launcher.dispatch.A_2(info)
            source.l
                .e(25, message)
        }
        26 -> {
            val analyticsController = target as p0.r_2
            i0.A_2.a

            val analyticsCollector = analyticsController.b
                .l
                .r

            val eventBuilder = analyticsCollector.O()

            val exception = payload as Exception

            analyticsCollector.P(
                eventBuilder,
                1030,
                o0.b_2(
                    eventBuilder,
                    exception,
                    2
                )
            )
        }
        else -> {
            val analyticsController = target as p0.r_2
            i0.A_2.a

            val analyticsCollector = analyticsController.b
                .l
                .r

            val eventBuilder = analyticsCollector.O()

            val name = payload as String

            analyticsCollector.P(
                eventBuilder,
                1019,
                o0.b_2(
                    eventBuilder,
                    name,
                    0xA
                )
            )
        }
    }
}

        /**
         * This constructor always builds task type 8, which wraps the exception and passes it to
         * the target's k.
         */
        constructor(target: m0.D_2, payload: Exception, extraValue: Long) : this(target, 8, payload)
}
