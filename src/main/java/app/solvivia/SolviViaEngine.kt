/*
 * Runs vehicle rules when gear, speed, door or trunk events arrive, deciding for each trigger
 * whether the rule runs now, waits for a confirmation prompt, or waits until the car is in P. A
 * live trigger passes through tryExecute into canRun, which applies the once-per-trip, interval
 * and park-only limits, and then goes either straight to executeRule or to requestConfirmation.
 * requestConfirmation keeps one prompt open at a time and parks the others in deferredAsks for
 * retryDeferredAsks. Park-only triggers skipped outside P are stored by markPending and replayed
 * by runQueuedRules, each rechecked through runIfStillValid against a freshly looked-up rule. All
 * state sits in concurrent collections and atomic flags on this singleton, and the start/stop
 * methods use compareAndSet so that listeners are registered and removed only once.
 */
package app.solvivia

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.apps.LicenseManager
import app.boot.LanguageManager
import app.dispatch.TaskDispatcher
import app.cynetor.VehicleDoor
import app.cynetor.CyneTorMonitor
import app.rentalor.EngineStateMonitor
import app.fileimport.JourneyUiCallback
import app.fileimport.LauncherBiFunction
import app.launcher.task.NamedThreadFactory
import app.localmusic.BiFunctionAdapter
import app.localmusic.ParkRuleAction
import app.settings.ItemClickTask
import app.statusbar.AttachRetryTask
import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus
import kotlin.jvm.internal.Ref
import java.util.concurrent.ConcurrentHashMap
import java.util.function.BiFunction
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Coordinates the vehicle automation rules: gear, speed, door and trunk triggers, confirmation
 * prompts, interval / once-per-trip limits and park-only rules queued until the car is in P.
 */
object SolviViaEngine {

    private const val TAG = "SolviViaEng"
    /**
     * Gear code treated as P; a currentGear() result below zero is treated as not yet read.
     */
    private const val GEAR_PARK = 1

    // --- runtime state ---
    val gearListening = AtomicBoolean(false)
    /**
     * Listening flags change only through compareAndSet in the start/stop methods, so a second
     * start or stop returns early.
     */
    val speedListening = AtomicBoolean(false)
    val doorListening = AtomicBoolean(false)
    /**
     * Interest flags record whether this engine holds door or trunk states in CyneTorMonitor; only
     * the caller that flips a flag calls retain or release, so each retain is paired with one
     * release.
     */
    val doorInterest = AtomicBoolean(false)
    val trunkInterest = AtomicBoolean(false)
    val currentRule = AtomicReference<Any?>(null)
    val busy = AtomicBoolean(false)
    // Set while a manual "run now" from the rule editor is queued or running.
    val manualRunning = AtomicBoolean(false)
    // The player of the notify sound that is playing, if any.
    @JvmField val currentPlayer = AtomicReference<MediaPlayer?>(null)
    /**
     * IDs of rules whose prompt is open; requestConfirmation removes any extra entry it adds, and
     * queued or deferred rules wait while the set is non-empty.
     */
    val askPending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // ruleId -> deferred ask when another confirmation is already open (see requestConfirmation).
    val deferredAsks = ConcurrentHashMap<String, AskDeferred>()
    // ruleId -> park-only trigger skipped outside P; flushed once the gear is P (see runQueuedRules).
    val queuedRules = ConcurrentHashMap<String, RuleTrigger>()
    val pendingStates = ConcurrentHashMap<String, DoorEdge>()
    /**
     * ruleId -> delayed catch-up posted on mainHandler, kept so cancelScheduled can remove exactly
     * that Runnable.
     */
    val scheduledRunnables = ConcurrentHashMap<String, Runnable>()
    /**
     * ruleId -> wall-clock millis of the last executeRule; canRun and rescheduleCatchUp measure
     * intervals from it, and a missing entry counts as never run.
     */
    val lastRunTimes = ConcurrentHashMap<String, Long>()
    // rule IDs that have already completed once (per-rule "only once" limit).
    val firedOnce: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Boolean per speed rule ID, dropped by syncSpeedRules when a rule changes and cleared when
     * speed listening starts or stops.
     */
    val speedStates = ConcurrentHashMap<String, Boolean>()
    /**
     * ruleId -> last hash computed by syncSpeedRules, compared to detect edited speed rules.
     */
    val speedHashes = ConcurrentHashMap<String, Int>()

    @Volatile var appContext: Context? = null
    val lock = Any()
    /**
     * Single thread, so tasks handed to it run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(28))
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The same listener instances are passed to add and remove, so removal matches the
     * registration.
     */
    val gearListener = GearEdgeNotifier
    val doorListener = DoorEventDispatcher
    val speedCallback = SpeedEdgeNotifier

    /**
     * Posting rather than running means the task always runs later on the main looper, whatever
     * thread calls this.
     */
    fun scheduleRefresh() {
        mainHandler.post(AttachRetryTask(16))
    }

    /**
     * SeatLevels is tried first. Only when it finds nothing is a built-in kind with the same key
     * used, and that kind is returned only if it is not in the removed set and BuiltinRules
     * reports it enabled.
     */
    fun findRule(
        context: Context,
        id: String,
    ): VehicleRule? {
        SeatLevels.findRule(context, id)?.let { return it }
        val match = BuiltinKind.entries.firstOrNull(
        ) { builtin: BuiltinKind ->
            builtin.key == id
        } ?: return null
        // A missing preference set counts as nothing removed.
        val removed: Set<String> =
            LanguageManager.Companion.prefs(context).getStringSet("vehicle_auto_builtin_removed_v1", null)?.toSet()
                ?: emptySet()
        if (match.key in removed) {
            return null
        }
        if (!BuiltinRules.isEnabled(
                context,
                match
            )
        ) {
            return null
        }
        return BuiltinRules.toRule(match)
    }

    /**
     * Applies the limits in a fixed order: once-per-trip, then minimum interval, then park-only;
     * the first failing check logs and returns false. With markPendingOnSkip, a park-only skip
     * stores the trigger for runQueuedRules instead of dropping it.
     */
    fun canRun(
        rule: VehicleRule,
        reason: String,
        doorEdge: Pair<DoorConfig, Boolean>?,
        markPendingOnSkip: Boolean,
    ): Boolean {
        if (rule.once && rule.id in firedOnce) {
            Log.i(TAG, "skip once-trip rule=${rule.id} ($reason)")
            return false
        }
        // A negative delay is clamped to 0, which turns the interval check off.
        var interval = rule.delaySeconds
        if (interval < 0) {
            interval = 0
        }
        if (interval > 0) {
            val last = lastRunTimes[rule.id] ?: 0L
            val now = System.currentTimeMillis()
            // Example: delaySeconds 30 with the last run 10 000 ms ago gives 10 000 < 30 000, so
            // the rule is skipped; a last value of 0 means never run and always passes.
            if (last > 0 && now - last < interval * 1000L) {
                Log.i(TAG, "skip interval rule=${rule.id} wait=${interval}s ($reason)")
                return false
            }
        }
        if (rule.parkOnly) {
            val gear = GearboxStateBus.currentGear()
            // An unread gear counts as not in P, so the trigger is queued rather than run on an
            // unknown gear.
            if (gear < 0) {
                if (markPendingOnSkip) {
                    markPending(
                        rule,
                        doorEdge
                    )
                }
                Log.i(TAG, "skip park-only rule=${rule.id} (gear unread) ($reason)")
                return false
            }
            if (gear != GEAR_PARK) {
                if (markPendingOnSkip) {
                    markPending(
                        rule,
                        doorEdge
                    )
                }
                Log.i(TAG, "skip park-only rule=${rule.id} gear=$gear ($reason)")
                return false
            }
        }
        return true
    }

    /**
     * Keeps at most one queued trigger per rule, so a later gear or speed skip replaces the
     * earlier one. Door and trunk kinds need the edge that fired, and without it nothing is
     * queued.
     */
    fun markPending(
        rule: VehicleRule,
        doorEdge: Pair<DoorConfig, Boolean>?,
    ) {
        when (rule.kind.ordinal) {
            0 -> {
                queuedRules.put(
                    rule.id,
                    GearTrigger
                )
            }

            1 -> {
                queuedRules.put(
                    rule.id,
                    SpeedTrigger
                )
            }

            2, 3 -> {
                val edge = doorEdge ?: return
                val doorEdgeState = DoorEdge(edge.first, edge.second)
                // compute is atomic per key in ConcurrentHashMap, so combining the new edge with
                // whatever is already queued for the rule cannot interleave with another writer.
                @Suppress("UNCHECKED_CAST")
                queuedRules.compute(
                    rule.id,
                    BiFunctionAdapter(LauncherBiFunction(7, doorEdgeState), 1) as BiFunction<String, RuleTrigger?, RuleTrigger?>
                )
            }
        }
    }

    /**
     * Final gate before the actions run. The licence, park-only and required-gear checks are
     * repeated because time may have passed since canRun, for example while a prompt was open.
     * Returns true only once the actions have been handed to SolviViaAct.runActions.
     */
    fun executeRule(
        context: Context,
        rule: VehicleRule,
        requireGear: Int?,
        reason: String,
    ): Boolean {
        if (!LicenseManager.isAppUnlocked(context)) {
            Log.i(TAG, "abort execute (membership locked) rule=${rule.id} ($reason)")
            return false
        }
        val ruleId = rule.id
        if (rule.parkOnly) {
            val gear = GearboxStateBus.currentGear()
            if (gear != GEAR_PARK) {
                Log.i(TAG, "abort execute not in P rule=$ruleId gear=$gear ($reason)")
                return false
            }
        }
        if (requireGear != null) {
            val now = GearboxStateBus.currentGear()
            // requireGear pins the run to the gear that fired the trigger; an unread gear fails
            // this check too.
            if (now < 0 || now != requireGear) {
                Log.i(TAG, "abort execute gear mismatch rule=$ruleId want=$requireGear gear=$now ($reason)")
                return false
            }
        }
        // Recorded before the actions start, so the interval and once limits hold however the
        // actions turn out.
        lastRunTimes[ruleId] = System.currentTimeMillis()
        if (rule.once) {
            firedOnce.add(ruleId)
        }
        if (rule.notify) {
            mainHandler.post(ItemClickTask(context, 22))
        }
        SolviViaAct.runActions(
            context,
            rule.actions,
            requireGear,
            reason,
            true
        )
        return true
    }

    /**
     * Matches only when the rule has at least one condition and every condition key has a value
     * equal to its expected one, so an empty list never matches. all stops at the first false, so
     * keys after it are never looked up and cannot be recorded as missing.
     */
    fun evaluateMatch(rule: VehicleRule): DoorStatus {
        val firstMissing = Ref.ObjectRef<Any?>()
        // Reads the live value of a condition key; remembers the first key that has no value yet.
        val lookup = JourneyUiCallback(25, firstMissing)
        val conditions = rule.conditions
        val allMet = conditions.isNotEmpty() && conditions.all { c: Condition ->
            val current = lookup.invoke(c.key) as Boolean?
            current != null && current == c.expected
        }
        return DoorStatus(allMet, firstMissing.element)
    }

    /**
     * Re-reads live state to decide whether a queued or deferred trigger still holds. A gear kind
     * checks the current gear against rule.gears and a speed kind checks the current speed. Door
     * and trunk kinds check the edge and then either the rule's conditions or the cached state of
     * that door.
     */
    fun stillMatches(
        rule: VehicleRule,
        requireGear: Int?,
        doorEdge: Pair<DoorConfig, Boolean>?,
    ): Boolean {
        if (requireGear != null) {
            val gear = GearboxStateBus.currentGear()
            if (gear < 0 || gear != requireGear) {
                return false
            }
        }
        return when (rule.kind.ordinal) {
            0 -> {
                val g = GearboxStateBus.currentGear()
                if (g < 0) {
                    return false
                }
                g in rule.gears
            }

            1 -> {
                val g = EngineStateMonitor.snapshot.speedKmh
                // -1 means the speed is not known yet, which never matches.
                if (g == -1) {
                    return false
                }
                rule.matchesSpeed(g)
            }

            2 -> {
                if (doorEdge == null) {
                    return false
                }
                if (!rule.matchesDoor(
                        doorEdge.first,
                        doorEdge.second
                    )
                ) {
                    return false
                }
                // Door and trunk rules whose conditions must all hold are judged by their
                // conditions, not by the cached door state.
                if (rule.needsStatusCheck) {
                    return evaluateMatch(rule).matched
                }
                // The cached state for that position must equal the edge's Boolean; if the door
                // has changed back since the edge, the trigger no longer matches.
                val snapshot = CyneTorMonitor.getCachedState(
                    doorPosition(
                        doorEdge.first
                    )
                )
                snapshot == doorEdge.second
            }

            3 -> {
                if (doorEdge == null) {
                    return false
                }
                if (!rule.matchesDoor(
                        doorEdge.first,
                        doorEdge.second
                    )
                ) {
                    return false
                }
                if (rule.needsStatusCheck) {
                    return evaluateMatch(rule).matched
                }
                val trunkSnapshot = CyneTorMonitor.getCachedState(
                    doorPosition(
                        doorEdge.first
                    )
                )
                trunkSnapshot == doorEdge.second
            }

            else -> {
                throw NoWhenBranchMatchedException()
            }
        }
    }

    /**
     * Shared gate for running a rule later. The rule is fetched again by ID so that edits,
     * disabling or deletion since queuing take effect, and action receives this fresh rule rather
     * than one captured earlier.
     */
    fun runIfStillValid(
        context: Context,
        ruleId: String,
        check: (VehicleRule) -> Boolean,
        action: (VehicleRule) -> Unit,
    ) {
        if (!LicenseManager.isAppUnlocked(context)) {
            Log.i(
                TAG,
                "skip queued rule=$ruleId (membership locked)"
            )
            return
        }
        val rule = findRule(
            context,
            ruleId
        )
        if (rule == null || !rule.enabled) {
            Log.i(
                TAG,
                "skip queued rule=$ruleId (gone or off)"
            )
            return
        }
        if (!check.invoke(rule)) {
            Log.i(
                TAG,
                "skip queued rule=$ruleId (trigger no longer matches)"
            )
            return
        }
        action.invoke(rule)
    }

    /**
     * Replays park-only triggers once the gear is P. It exits early when the app is locked,
     * nothing is queued, the gear is not P, or a prompt is open.
     */
    fun runQueuedRules(context: Context) {
        if (!LicenseManager.isAppUnlocked(context)) {
            return
        }
        if (queuedRules.isEmpty()) {
            return
        }
        if (GearboxStateBus.currentGear() != GEAR_PARK) {
            return
        }
        if (askPending.isNotEmpty()) {
            return
        }
        // Entries are snapshotted first so the map can change while the loop runs.
        val queued = queuedRules.entries.map { entry -> Pair(entry.key, entry.value) }
        // The speed is read once and shared by every queued rule in this pass.
        val liveGear = EngineStateMonitor.snapshot.speedKmh
        for ((ruleId, trigger) in queued) {
            // Stops once a replayed rule has opened a prompt; the remaining snapshot entries are
            // not visited in this pass.
            if (askPending.isNotEmpty()) {
                return
            }
            runIfStillValid(
                context,
                ruleId,
                DoorAlertSource.queuedCheck,
                ParkRuleAction(
                    trigger,
                    ruleId,
                    liveGear,
                    context
                )
            )
        }
    }

    /**
     * Entry point for a live trigger: limits first, with park-only skips queued, then either a
     * prompt or a direct run.
     */
    fun tryExecute(
        context: Context,
        rule: VehicleRule,
        requireGear: Int?,
        reason: String,
        doorEdge: Pair<DoorConfig, Boolean>?,
    ) {
        if (!canRun(
                rule,
                reason,
                doorEdge,
                true
            )
        ) {
            return
        }
        if (rule.confirm) {
            requestConfirmation(
                context,
                rule,
                requireGear,
                reason,
                doorEdge
            )
        } else {
            executeRule(
                context,
                rule,
                requireGear,
                reason
            )
        }
    }

    /**
     * Keeps one open prompt at a time. A rule that is already asking is ignored. If another rule
     * is asking, this one goes to deferredAsks with its gear, reason and edge, replacing any
     * earlier deferral for the same rule.
     */
    fun requestConfirmation(
        context: Context,
        rule: VehicleRule,
        requireGear: Int?,
        reason: String,
        doorEdge: Pair<DoorConfig, Boolean>?,
    ) {
        val ruleId = rule.id
        if (!askPending.add(ruleId)) {
            Log.i(
                TAG,
                "skip ask already pending rule=$ruleId"
            )
            return
        }
        if (askPending.size > 1) {
            askPending.remove(ruleId)
            deferredAsks[ruleId] =
                AskDeferred(
                    requireGear,
                    reason,
                    doorEdge
                )
            Log.i(
                TAG,
                "skip ask another pending rule=$ruleId"
            )
            return
        }
        // The posted prompt gets the application context, not the caller's context.
        val applicationContext = context.applicationContext
        mainHandler.post(
            AskRunnable(
                applicationContext,
                rule,
                requireGear,
                reason,
                doorEdge
            )
        )
    }

    /**
     * Walks a copy of the deferred IDs and removes each one as it goes. Each deferral is rechecked
     * for existence, enabled state, limits and a still-matching trigger. Rules that no longer need
     * confirmation run directly and the loop continues. The first rule that does need it opens a
     * prompt and ends the pass, leaving later deferrals for the next call.
     */
    fun retryDeferredAsks(context: Context) {
        if (!LicenseManager.isAppUnlocked(context)) {
            return
        }
        if (askPending.isNotEmpty()) {
            return
        }
        val iterator = deferredAsks.keys.toList()
            .iterator()
        while (iterator.hasNext()) {
            val ruleId = iterator.next()
            // A null result means another caller already took this entry.
            val deferred = deferredAsks.remove(ruleId)
            if (deferred == null) {
                continue
            }
            val rule = findRule(
                context,
                ruleId
            )
            if (rule == null || !rule.enabled) {
                continue
            }
            val relabeled =
                "ask-deferred " + deferred.reason
            // Passing true lets a park-only skip move the deferral into queuedRules.
            if (!canRun(
                    rule,
                    relabeled,
                    deferred.doorEdge,
                    true
                )
            ) {
                continue
            }
            val requireGear = deferred.requireGear
            val deferredCheck =
                stillMatches(rule, requireGear, deferred.doorEdge)
            if (!deferredCheck) {
                Log.i(
                    TAG,
                    "skip ask-deferred rule=$ruleId (trigger gone)"
                )
                continue
            }
            // The confirm flag may have been switched off after the ask was deferred; the rule is
            // then looked up once more and run without a prompt.
            if (!rule.confirm) {
                val liveRule = findRule(
                    context,
                    ruleId
                )
                if (liveRule == null || !liveRule.enabled) {
                    continue
                }
                executeRule(
                    context,
                    liveRule,
                    requireGear,
                    "ask-deferred " + deferred.reason
                )
                continue
            }
            // The reason carries the "ask-deferred" prefix, so logs show that the prompt came from
            // a retry.
            requestConfirmation(
                context,
                rule,
                requireGear,
                "ask-deferred " + deferred.reason,
                deferred.doorEdge
            )
            return
        }
    }

    /**
     * Clears this rule's open prompt before handing the follow-up task to the executor, so
     * askPending can become empty for queued and deferred rules.
     */
    fun finishAsk(
        context: Context,
        rule: VehicleRule,
    ) {
        askPending.remove(rule.id)
        executor.execute(
            ItemClickTask(
                context,
                23
            )
        )
    }

    /**
     * Each step is wrapped on its own so that a failing stop, which MediaPlayer throws in some
     * states, does not prevent release. Listeners are cleared first so that no callback reaches a
     * released player.
     */
    @JvmStatic
    fun releasePlayer(player: MediaPlayer?) {
        player ?: return
        runCatching {
            player.setOnCompletionListener(null)
        }
        runCatching {
            player.setOnErrorListener(null)
        }
        runCatching { player.stop() }
        runCatching { player.release() }
    }

    /**
     * The hash combines the speed conditions and the all-match flag. A changed hash drops the rule's speed state
     * so an edited rule starts fresh; a rule seen for the first time keeps it. States of rules no
     * longer enabled are then pruned.
     */
    fun syncSpeedRules(context: Context) {
        val rules = speedRules(
            context
        )
        val live = rules.map { obj: VehicleRule -> obj.id }
            .toHashSet()
        for (rule in rules) {
            // Example: toggling needsStatusCheck with unchanged speeds shifts the hash by exactly
            // 1, which still counts as an edit and drops the rule's state.
            val hash =
                31 * rule.speeds.hashCode() + if (rule.needsStatusCheck) 1 else 0
            val previous =
                speedHashes.put(
                    rule.id,
                    hash
                )
            if (previous != null && previous != hash) {
                speedStates.remove(rule.id)
            }
        }
        speedStates.keys.removeAll { key: String -> key !in live }
        speedHashes.keys.removeAll { key: String -> key !in live }
    }

    /**
     * Door states are held only while some enabled DOOR rule exists and door listening is on.
     * Losing the need releases them even when listening is off; gaining it does nothing until
     * listening starts.
     */
    fun updateDoorInterest(context: Context) {
        val needed =
            doorRules(context).any { rule: VehicleRule -> rule.kind == DoorKind.DOOR }
        if (!needed) {
            if (doorInterest.compareAndSet(
                    true,
                    false
                )
            ) {
                CyneTorMonitor.releaseDoorStates()
                Log.i(TAG, "door interest off")
            }
            return
        }
        if (!doorListening.get()) {
            return
        }
        if (doorInterest.compareAndSet(
                false,
                true
            )
        ) {
            CyneTorMonitor.retainDoorStates()
            Log.i(TAG, "door interest on")
        }
    }

    /**
     * Same as updateDoorInterest, but for TRUNK rules and the trunk state.
     */
    fun updateTrunkInterest(context: Context) {
        val needed =
            doorRules(context).any { rule: VehicleRule -> rule.kind == DoorKind.TRUNK }
        if (!needed) {
            if (trunkInterest.compareAndSet(
                    true,
                    false
                )
            ) {
                CyneTorMonitor.releaseTrunkState()
                Log.i(TAG, "trunk interest off")
            }
            return
        }
        if (!doorListening.get()) {
            return
        }
        if (trunkInterest.compareAndSet(
                false,
                true
            )
        ) {
            CyneTorMonitor.retainTrunkState()
            Log.i(TAG, "trunk interest on")
        }
    }

    /**
     * removeCallbacks needs the exact Runnable that was posted, which is why scheduledRunnables
     * keeps it.
     */
    fun cancelScheduled(ruleId: String) {
        val removed = scheduledRunnables.remove(ruleId)
        if (removed != null) {
            mainHandler.removeCallbacks(removed)
        }
    }

    /**
     * For a rule whose trigger is queued: a once-only rule that has already fired is dropped from
     * the queue and its retry cancelled. Otherwise, if the rule has an interval, a retry is posted
     * for when the interval expires.
     */
    fun rescheduleCatchUp(
        context: Context,
        rule: VehicleRule,
        ruleId: String,
        triggerState: RuleTrigger,
    ) {
        if (rule.once && ruleId in firedOnce) {
            // The two-argument remove deletes the entry only while it still maps to triggerState,
            // so a newer trigger stored in the meantime survives.
            queuedRules.remove(ruleId, triggerState)
            cancelScheduled(ruleId)
            return
        }
        var interval = rule.delaySeconds
        if (interval < 0) {
            interval = 0
        }
        // Without an interval there is nothing to wait for, so no retry is scheduled.
        if (interval <= 0) {
            return
        }
        val id = rule.id
        val last = lastRunTimes[id] ?: 0L
        // Example: delaySeconds 30 and a last run 10 000 ms ago give 30 000 - 10 000 + 80 = 20 080
        // ms. At the retry, 30 080 ms have passed, so canRun's strict less-than test no longer
        // skips the rule. With no last run, now - 0 is large and the wait is negative.
        val wait = interval * 1000L - (System.currentTimeMillis() - last) + 80L
        if (wait <= 0) {
            executor.execute(ItemClickTask(context, 17))
            return
        }
        // Cancelling first leaves at most one delayed retry pending per rule.
        cancelScheduled(id)
        val applicationContext = context.applicationContext
        val runnable =
            TaskDispatcher(
                rule,
                2,
                applicationContext
            )
        scheduledRunnables[id] = runnable
        mainHandler.postDelayed(runnable, wait)
        Log.i(
            TAG,
            "park catch-up retry in " + wait + "ms rule=" + id
        )
    }

    /**
     * Maps by ordinal, so the DoorConfig constants must keep the order left front, right front,
     * left rear, right rear, trunk.
     */
    fun doorPosition(door: DoorConfig): VehicleDoor {
        return when (door.ordinal) {
            0 -> VehicleDoor.LEFT_FRONT
            1 -> VehicleDoor.RIGHT_FRONT
            2 -> VehicleDoor.LEFT_REAR
            3 -> VehicleDoor.RIGHT_REAR
            4 -> VehicleDoor.TRUNK
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Only rules from BuiltinRules.buildRules are considered here, not rules found through
     * SeatLevels.
     */
    fun doorRules(context: Context): ArrayList<VehicleRule> {
        return BuiltinRules.buildRules(context).filterTo(ArrayList()) { rule: VehicleRule ->
            rule.enabled && (rule.kind == DoorKind.DOOR || rule.kind == DoorKind.TRUNK)
        }
    }

    fun speedRules(context: Context): ArrayList<VehicleRule> {
        return BuiltinRules.buildRules(context).filterTo(ArrayList()) { rule: VehicleRule ->
            rule.enabled && rule.kind == DoorKind.SPEED
        }
    }

    /**
     * Removes every trace of a rule, including its run history and once flag. resetPending keeps
     * those and the speed state, and clears only waiting work.
     */
    fun forgetRule(ruleId: String) {
        speedStates.remove(ruleId)
        speedHashes.remove(ruleId)
        lastRunTimes.remove(ruleId)
        firedOnce.remove(ruleId)
        askPending.remove(ruleId)
        deferredAsks.remove(ruleId)
        queuedRules.remove(ruleId)
        pendingStates.remove(ruleId)
        cancelScheduled(ruleId)
    }

    fun resetPending(ruleId: String) {
        askPending.remove(ruleId)
        deferredAsks.remove(ruleId)
        queuedRules.remove(ruleId)
        pendingStates.remove(ruleId)
        cancelScheduled(ruleId)
    }

    fun startDoorListening(context: Context) {
        // A second start returns here without adding the listener again.
        if (!doorListening.compareAndSet(false, true)) {
            return
        }
        // Registers the listener and replays the door states already known.
        CyneTorMonitor.addListener(doorListener)
        CyneTorMonitor.start(context)
        Log.i(TAG, "door listening on")
    }

    /**
     * A repeated start only resyncs the speed rules. The first start clears stale state before
     * syncing so that no rule carries a state over from an earlier session, and only then
     * registers the callback.
     */
    fun startSpeedListening(context: Context) {
        if (!speedListening.compareAndSet(false, true)) {
            syncSpeedRules(context)
            return
        }
        speedStates.clear()
        speedHashes.clear()
        syncSpeedRules(context)
        EngineStateMonitor.addCallback(speedCallback)
        EngineStateMonitor.start(context)
        Log.i(TAG, "speed listening on")
    }

    fun stopDoorListening() {
        if (!doorListening.compareAndSet(true, false)) {
            return
        }
        // Held door and trunk states are released before detaching, each only if its interest flag
        // was set.
        if (doorInterest.compareAndSet(true, false)) {
            CyneTorMonitor.releaseDoorStates()
        }
        if (trunkInterest.compareAndSet(true, false)) {
            CyneTorMonitor.releaseTrunkState()
        }
        CyneTorMonitor.removeListener(doorListener)
        CyneTorMonitor.stop()
        Log.i(TAG, "door listening off")
    }

    /**
     * The listener is removed before the bus is released.
     */
    fun stopGearListening() {
        if (!gearListening.compareAndSet(true, false)) {
            return
        }
        val bus = GearboxStateBus
        bus.removeGearListener(gearListener)
        bus.release()
        Log.i(TAG, "gear listening off")
    }

    fun stopSpeedListening() {
        if (!speedListening.compareAndSet(true, false)) {
            return
        }
        EngineStateMonitor.removeCallback(speedCallback)
        EngineStateMonitor.stop()
        // Speed state does not survive a stop; the next start begins from empty maps.
        speedStates.clear()
        speedHashes.clear()
        Log.i(TAG, "speed listening off")
    }
}
