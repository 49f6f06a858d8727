/*
 * Acts as a one-argument callback in one of two roles, fixed by which constructor built it. In the
 * cover role it takes a CoverResult and drops it if it belongs to a track the activity is no
 * longer waiting for. Otherwise it applies the result to LocalMusicActivity, preferring
 * ArtworkLoader's cached entry when the result lacks a bitmap or backdrop. In the rule role it
 * takes a DoorLiveState and checks a queued park catch-up rule: a mismatch removes the rule from
 * SolviViaEngine's queue and cancels its schedule, a rule that can't run yet is rescheduled, and a
 * match that is still queued is removed and executed.
 */
package app.localmusic

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import app.cynetor.CyneTorMonitor
import app.music.CoverArtCache
import app.solvivia.DoorEdge
import app.solvivia.DoorKind
import app.solvivia.DoorLiveState
import app.solvivia.Doors
import app.solvivia.GearTrigger
import app.solvivia.RuleTrigger
import app.solvivia.SpeedTrigger
import app.solvivia.SolviViaEngine
import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/**
 * Shared callback: applies a loaded cover to the music screen (kind 0) or
 * re-evaluates a queued park catch-up rule against the live vehicle state (kind 1).
 */
class ParkRuleAction private constructor(
    @JvmField val _kind: Int,
    @JvmField val _ruleId: String,
    @JvmField val _position: Int,
    @JvmField val _target: Any,
    @JvmField val _payload: Any,
) : (Any?) -> Unit {

    /**
     * In the cover role, _ruleId holds the cover key, _target the activity and _payload the track
     * whose title and artist drive fetch checks.
     */
    constructor(activity: LocalMusicActivity, position: Int, coverKey: String, track: LocalMusicTrack) :
        this(STABLE_COVER, coverKey, position, activity, track)

    /**
     * In the rule role, _ruleId is the queue key, _target the trigger and _payload the context
     * used for rescheduling and execution; for SpeedTrigger rules _position is the speed to match.
     */
    constructor(edge: RuleTrigger, ruleId: String, position: Int, context: Context) :
        this(CATCHUP_RULE, ruleId, position, edge, context)

    override fun invoke(live: Any?) {
        when (_kind) {
            STABLE_COVER -> {
                val result = live as CoverResult
                val activity = _target as LocalMusicActivity
                val pending = activity.pendingTrackKey
                val key = result.trackKey
                // A result for a track other than the one the activity is waiting for is stale and
                // is ignored.
                if (key != pending) return
                val current = activity.currentPosition
                val lifecycle = activity.lifecycleRegistry
                val bmp = result.bitmap
                // For a row other than the current one, the result is applied only if it carries a
                // bitmap, the activity isn't already showing this cover key, and the activity is
                // alive and at least STARTED; the current-row logic below never runs for it.
                if (_position != current) {
                    if (bmp != null && activity.currentCoverKey != _ruleId &&
                        !activity.isFinishing && !activity.isDestroyed &&
                        lifecycle.currentState >= Lifecycle.State.STARTED
                    ) activity.applyCoverResult(result, true)
                    return
                }
                // The current row's cover key is released once its result arrives. It is kept only
                // when no bitmap came back, a fetch is still wanted and CoverArtCache still has a
                // pending callback for the same title and artist.
                if (activity.currentCoverKey == _ruleId) {
                    val track = _payload as LocalMusicTrack
                    val t = track.title
                    val a = track.artist
                    if (bmp == null && CoverArtCache.shouldFetch(activity, t, a)) {
                        // Keep the cover key while a fetch for this track is still in flight.
                        val pending = CoverArtCache.hasTitle(t, a) &&
                            synchronized(CoverArtCache.pendingCallbacks) {
                                CoverArtCache.pendingCallbacks.containsKey(CoverArtCache.cacheKey(t, a))
                            }
                        if (!pending) activity.currentCoverKey = ""
                    } else {
                        activity.currentCoverKey = ""
                    }
                }
                // Every cover update below needs an activity that is not finishing, not destroyed
                // and at least STARTED.
                if (activity.isFinishing || activity.isDestroyed ||
                    lifecycle.currentState < Lifecycle.State.STARTED
                ) return
                // A result without a bitmap is replaced by the cached entry when that entry has a
                // bitmap; otherwise control falls through to the backdrop check.
                if (bmp == null) {
                    val cached = ArtworkLoader.getCachedEntry(key)
                    if (cached != null && cached.bitmap != null) {
                        activity.applyCoverResult(cached, true)
                        return
                    }
                }
                // A result without a backdrop is replaced by the cached entry if that entry has
                // one; in every case something is applied, even a result that has neither image.
                if (result.backdrop == null) {
                    val full = ArtworkLoader.getCachedEntry(key)
                    if (full != null && full.backdrop != null) activity.applyCoverResult(full, true)
                    else activity.applyCoverResult(result, true)
                } else activity.applyCoverResult(result, true)
            }
            else -> {
                val liveState = live as DoorLiveState
                val rule = _target as RuleTrigger
                val ctx = _payload as Context
                val key = liveState.key
                val kind = liveState.kind
                // Triggers of any other type are left as they are, with nothing removed,
                // rescheduled or run.
                when (rule) {
                    is SpeedTrigger -> {
                        // Each branch first drops the rule when the live event is of a different
                        // kind than the trigger expects.
                        if (kind != DoorKind.SPEED) {
                            SolviViaEngine.queuedRules.remove(_ruleId, rule)
                            SolviViaEngine.cancelScheduled(_ruleId)
                        } else if (_position != -1) {
                            if (!liveState.matchesSpeed(_position)) {
                                SolviViaEngine.queuedRules.remove(_ruleId, rule)
                                SolviViaEngine.cancelScheduled(_ruleId)
                            } else if (!SolviViaEngine.canRun(
                                    liveState, "park-catchup-speed rule=$key $_position", null, false
                                )
                            ) {
                                SolviViaEngine.rescheduleCatchUp(ctx, liveState, _ruleId, rule)
                            } else if (SolviViaEngine.queuedRules.remove(_ruleId, rule)) {
                                SolviViaEngine.cancelScheduled(_ruleId)
                                SolviViaEngine.speedStates[key] = true
                                Log.i(TAG, "park catch-up speed rule=$_ruleId $_position")
                                SolviViaEngine.tryExecute(
                                    ctx, liveState, 1, "park-catchup-speed rule=$key $_position", null
                                )
                            }
                        }
                    }
                    is Doors -> {
                        if (kind == DoorKind.DOOR || kind == DoorKind.TRUNK) {
                            var matched: DoorEdge? = null
                            var pending = false
                            // Edges the live state doesn't cover are skipped. An unread (null)
                            // cache marks the rule pending, but the loop continues: if edge A is
                            // unread and edge B's cached value equals its open flag, B is still
                            // matched. A cached value that differs from the edge's open flag is
                            // simply passed over.
                            for (e in rule.edges) {
                                if (!liveState.covers(e.door, e.open)) continue
                                val cache = CyneTorMonitor.getCachedState(SolviViaEngine.doorPosition(e.door))
                                if (cache == null) pending = true
                                else if (cache == e.open) { matched = e; break }
                            }
                            // When no edge matched, the rule is dropped only if every covered edge
                            // had a cached value; if one was unread, the rule stays queued for a
                            // later state.
                            if (matched == null) {
                                if (!pending) {
                                    SolviViaEngine.queuedRules.remove(_ruleId, rule)
                                    SolviViaEngine.cancelScheduled(_ruleId)
                                }
                            } else {
                                // Live states that need a status check must also pass
                                // evaluateMatch. An unread result defers and keeps the rule
                                // queued, while a definite miss drops it; in both cases the method
                                // returns without trying to run.
                                if (liveState.needsStatusCheck) {
                                    val st = SolviViaEngine.evaluateMatch(liveState)
                                    if (!st.matched) {
                                        if (st.pending) Log.i(TAG, "park catch-up door all-match unread, defer rule=$_ruleId")
                                        else {
                                            SolviViaEngine.queuedRules.remove(_ruleId, rule)
                                            SolviViaEngine.cancelScheduled(_ruleId)
                                            Log.i(TAG, "skip park catch-up door all-match rule=$_ruleId")
                                        }
                                        return
                                    }
                                }
                                val m = matched
                                // The matched door and its open flag are passed both to canRun and
                                // to tryExecute.
                                if (!SolviViaEngine.canRun(liveState, "park-catchup-door rule=$key", Pair(m.door, m.open), false)) {
                                    SolviViaEngine.rescheduleCatchUp(ctx, liveState, _ruleId, rule)
                                } else if (SolviViaEngine.queuedRules.remove(_ruleId, rule)) {
                                    SolviViaEngine.cancelScheduled(_ruleId)
                                    Log.i(TAG, "park catch-up door rule=$_ruleId ${m.door.label} open=${m.open}")
                                    SolviViaEngine.tryExecute(ctx, liveState, 1, "park-catchup-door rule=$key", Pair(m.door, m.open))
                                }
                            }
                        } else {
                            // Door triggers apply only to DOOR and TRUNK events; any other kind
                            // drops the rule.
                            SolviViaEngine.queuedRules.remove(_ruleId, rule)
                            SolviViaEngine.cancelScheduled(_ruleId)
                        }
                    }
                    is GearTrigger -> {
                        if (kind != DoorKind.GEAR_ENTER) {
                            SolviViaEngine.queuedRules.remove(_ruleId, rule)
                            SolviViaEngine.cancelScheduled(_ruleId)
                        } else {
                            val gear = GearboxStateBus.currentGear()
                            // A negative gear reading leaves the rule queued without any action.
                            if (gear >= 0) {
                                if (!liveState.gears.contains(gear)) {
                                    SolviViaEngine.queuedRules.remove(_ruleId, rule)
                                    SolviViaEngine.cancelScheduled(_ruleId)
                                } else if (!SolviViaEngine.canRun(liveState, "park-catchup-gear rule=$key", null, false)) {
                                    SolviViaEngine.rescheduleCatchUp(ctx, liveState, _ruleId, rule)
                                } else if (SolviViaEngine.queuedRules.remove(_ruleId, rule)) {
                                    SolviViaEngine.cancelScheduled(_ruleId)
                                    Log.i(TAG, "park catch-up gear rule=$_ruleId gear=$gear")
                                    // Gear rules pass the current gear as the value where speed
                                    // and door rules pass 1.
                                    SolviViaEngine.tryExecute(ctx, liveState, gear, "park-catchup-gear rule=$key", null)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * These are the _kind values chosen by the two public constructors.
     */
    companion object {
        const val STABLE_COVER = 0
        const val CATCHUP_RULE = 1
        private const val TAG = "SolviViaEng"
    }
}
