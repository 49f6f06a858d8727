/*
 * Combines three built-in vehicle rules with the user's stored custom rules and uses the combined
 * list to start or stop SolviViaEngine's gear, speed and door listeners. Every entry point that
 * reads rules first runs migrateV2, migrateV3 and migrateV4. Each migration has its own one-shot
 * flag in "launcher_prefs", so stored state is upgraded before any list is built. Built-in rules
 * are never stored: toRule rebuilds them from BuiltinKind, a boolean per kind holds their switch,
 * and a string set under REMOVED_PREF hides deleted ones. applyRules checks the license, rebuilds
 * the list, updates the listeners under SolviViaEngine.lock and then marks the boot as handled.
 */
package app.solvivia

import android.content.Context
import android.content.Intent
import android.util.Log
import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus
import app.apps.LicenseManager
import app.log.Logger
import app.boot.LauncherPrefs
import java.util.concurrent.atomic.AtomicBoolean

object BuiltinRules {
    /**
     * Set to true only at the end of applyRules, and only when the app is unlocked. If the app was
     * locked at boot, later boot actions therefore run applyRules again instead of being skipped.
     */
    @JvmField
    val applied = AtomicBoolean(false)
    /**
     * Names a string set in LauncherPrefs that holds BuiltinKind.key values of deleted built-ins.
     * This object only reads it, and every read treats a missing set as empty.
     */
    private const val REMOVED_PREF = "vehicle_auto_builtin_removed_v1"

    /** 每次开机只真正应用一次，之后的调用直接跳过 */
    @Synchronized
    fun applyOnce(context: Context) {
        // Together with @Synchronized, this makes a second boot broadcast during the same process
        // a no-op once rules have applied. savePref calls applyRules directly and bypasses this
        // guard.
        if (applied.get()) {
            Log.d(TAG, "skip apply: already this boot")
            return
        }
        applyRules(context)
    }

    /** 开机广播分发：只处理开机相关的 action */
    fun onBootAction(context: Context, action: String?) {
        // Only the listed boot and unlock actions fall through to applyOnce. Any other action,
        // including null, returns here.
        when (action) {
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "com.dilink.action.BOOT_COMPLETED",
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED -> {}
            else -> return
        }
        // Passes the application context so no broadcast-scoped context is kept. Failures are
        // logged and swallowed so the receiver never throws.
        runCatching { applyOnce(context.applicationContext) }.onFailure {
            Logger.w(TAG, "boot applyOnce failed: ${it.message}")
        }
    }

    /** 迁移 v2：旧的多条内置合并成一条。旧内置全部已被删除时，合并后的 PARK_P 也记为删除 */
    fun migrateV2(context: Context) {
        val app = context.applicationContext
        val sp = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // The flag is written at the end of the same call, so the merge runs once per install.
        // Every later call returns here at once.
        if (sp.getBoolean("vehicle_auto_builtin_merged_v2", false)) return
        val removed = LauncherPrefs.get(context).getStringSet(REMOVED_PREF, null)?.toSet() ?: emptySet()
        // all{} on an empty legacyIds list is true. In that case PARK_P would also be recorded as
        // removed.
        val legacyGone = BuiltinKind.legacyIds.all { removed.contains(it) }
        if (legacyGone) SeatLevels.addBuiltin(context, BuiltinKind.PARK_P)
        sp.edit().putBoolean("vehicle_auto_builtin_merged_v2", true).apply()
        Log.i(TAG, "builtin migrated v2 legacyGone=$legacyGone")
    }

    /** 迁移 v3：关闭三个停车自动关闭监测，内置规则开关全部置为关闭 */
    fun migrateV3(context: Context) {
        val app = context.applicationContext
        val sp = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // Returns once the v3 flag is set. The three built-in switches and the flag are written in
        // one edit below, so they persist together.
        if (sp.getBoolean("vehicle_auto_builtin_park_windows_v3", false)) return
        // The persisted monitor switches are turned off first, then the running monitors are
        // stopped, so they do not start again from saved state.
        parkac.ParkAcAutoOffMonitor.setEnabled(context, false)
        parkseat.ParkSeatClimateMonitor.setEnabled(context, false)
        parkdrl.ParkDrlAutoOffMonitor.setEnabled(context, false)
        // 停止三个监测
        parkac.ParkAcAutoOffMonitor.stop()
        parkseat.ParkSeatClimateMonitor.stop()
        parkdrl.ParkDrlAutoOffMonitor.stop()
        sp.edit()
            .putBoolean("vehicle_auto_builtin_park_p", false)
            .putBoolean("vehicle_auto_builtin_gear_r_front_windows", false)
            .putBoolean("vehicle_auto_builtin_speed80_windows", false)
            .putBoolean("vehicle_auto_builtin_park_windows_v3", true)
            .apply()
        Log.i(TAG, "builtin migrated v3 park→windows/drl/roof, gear R added (both off)")
    }

    /**
     * 迁移 v4：去重，删掉与内置规则内容相同的自定义规则，只保留内置。
     * 跳过已删除的内置。
     */
    fun migrateV4(context: Context) {
        val app = context.applicationContext
        val sp = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // Only removes duplicates once. Custom rules created later that match a built-in are left
        // in place.
        if (sp.getBoolean("vehicle_auto_builtin_dedupe_off_v4", false)) return
        val removed = LauncherPrefs.get(context).getStringSet(REMOVED_PREF, null)?.toSet() ?: emptySet()
        val removeKeys = java.util.LinkedHashSet<String>()
        for (k in BuiltinKind.entries) {
            // A built-in that the user deleted keeps no copy, so custom rules matching it survive.
            if (removed.contains(k.key)) continue
            val b = toRule(k)
            // 与内置内容相同的自定义规则一律移除（只留内置），不看其是否启用
            val dups = SeatLevels.loadRules(context)
                .filter { b.kind == it.kind && b.gears.toSet() == it.gears.toSet() && b.speeds.toSet() == it.speeds.toSet() && b.positions.toSet() == it.positions.toSet() && b.actions.toSet() == it.actions.toSet() }
            // Keys are collected first and deleted after the loop, so loadRules sees an unchanged
            // store on every iteration. The LinkedHashSet also drops a rule that matches more than
            // one built-in.
            for (r in dups) removeKeys.add(r.id)
        }
        for (key in removeKeys) {
            // Engine memory and pending state are cleared before the stored rule is deleted, so no
            // scheduled step runs for a rule that no longer exists.
            SolviViaEngine.forgetRule(key)
            SolviViaEngine.resetPending(key)
            SeatLevels.deleteRule(context, key)
        }
        // 内置规则开关全部置为关闭
        sp.edit()
            .putBoolean("vehicle_auto_builtin_park_p", false)
            .putBoolean("vehicle_auto_builtin_gear_r_front_windows", false)
            .putBoolean("vehicle_auto_builtin_speed80_windows", false)
            .putBoolean("vehicle_auto_builtin_dedupe_off_v4", true)
            .apply()
        Log.i(TAG, "builtin migrated v4 dedupe=${removeKeys.size}, reserved off")
    }

    /** 从内置 kind 构造规则（内置规则不入存储） */
    fun toRule(kind: BuiltinKind): VehicleRule = when (kind) {
        // Each built-in uses kind.key as its id. That id links engine state (forgetRule,
        // resetPending) and REMOVED_PREF entries to the built-in.
        BuiltinKind.PARK_P -> VehicleRule(id = kind.key, kind = DoorKind.GEAR_ENTER,
            gears = listOf(1),
            // 关闭车窗、关闭日间灯、关闭月天窗
            actions = listOf(
                SeatLevels.newAction(ActionType.WINDOWS_CLOSE, ""),
                SeatLevels.newAction(ActionType.DRL_OFF, ""),
                SeatLevels.newAction(ActionType.MOON_ROOF_CLOSE, "")))
        BuiltinKind.GEAR_R_FRONT_WINDOWS -> VehicleRule(id = kind.key, kind = DoorKind.GEAR_ENTER,
            gears = listOf(2),
            actions = listOf(
                ActionItem(ActionType.WINDOW_LF_OPEN, ""),
                ActionItem(ActionType.WINDOW_RF_OPEN, "")))
        BuiltinKind.SPEED80_WINDOWS -> VehicleRule(id = kind.key, kind = DoorKind.SPEED,
            speeds = listOf(SpeedCondition(80, true)),
            actions = listOf(ActionItem(ActionType.WINDOWS_CLOSE, "")))
    }

    /**
     * 引擎规则列表：自定义规则 + 未删除且启用的内置规则。
     */
    fun buildRules(context: Context): ArrayList<VehicleRule> {
        // Custom rules come first in the list, and all of them are included. Disabled custom rules
        // are filtered later by the it.enabled checks in applyRules.
        migrateV2(context); migrateV3(context); migrateV4(context)
        val list = ArrayList<VehicleRule>(SeatLevels.loadRules(context))
        for (k in BuiltinKind.entries) {
            // REMOVED_PREF is re-read for each kind. Removed kinds are skipped even if their
            // switch is still true.
            if ((LauncherPrefs.get(context).getStringSet(REMOVED_PREF, null)?.toSet()
                    ?: emptySet()).contains(k.key)) continue
            if (isEnabled(context, k)) list.add(toRule(k))
        }
        return list
    }

    /**
     * 有效规则数 = 自定义(启用) + 内置(未删除且启用)。
     */
    fun countActive(context: Context): Int {
        var n = 0
        // Unlike buildRules, custom rules count only when r.enabled. Built-ins count when they are
        // not removed and their switch is true.
        migrateV2(context); migrateV3(context); migrateV4(context)
        for (k in BuiltinKind.entries) {
            if (k.key in (LauncherPrefs.get(context).getStringSet(REMOVED_PREF, null)?.toSet() ?: emptySet())) continue
            if (isEnabled(context, k)) n++
        }
        for (r in SeatLevels.loadRules(context)) if (r.enabled) n++
        return n
    }

    /**
     * 列表过滤（界面筛选用）：
     * ALL=全部；ON=自定义启用+内置启用；OFF=自定义禁用+内置禁用。
     * 展示顺序为「内置在前、自定义在后」。
     */
    fun filterRules(context: Context, filter: RuleFilter): ArrayList<RuleItem> {
        migrateV2(context); migrateV3(context); migrateV4(context)
        // Built-ins are added before custom rules, which gives the display order. Removed
        // built-ins are left out under every filter.
        val all = ArrayList<RuleItem>(8)
        for (k in BuiltinKind.entries) {
            if (k.key in (LauncherPrefs.get(context).getStringSet(REMOVED_PREF, null)?.toSet() ?: emptySet())) continue
            all.add(BuiltinItem(k, isEnabled(context, k)))
        }
        for (r in SeatLevels.loadRules(context)) all.add(CustomItem(r))
        // filterTo puts the result in a fresh ArrayList, so callers may change it without touching
        // any stored list.
        return all.filterTo(ArrayList()) { item ->
            val on = when (item) {
                is BuiltinItem -> item.enabled
                is CustomItem -> item.config.enabled
            }
            when (filter) {
                RuleFilter.ALL -> true
                RuleFilter.ENABLED -> on
                RuleFilter.DISABLED -> !on
            }
        }
    }

    /** 内置规则开关状态 */
    fun isEnabled(context: Context, kind: BuiltinKind): Boolean {
        // The same three pref keys appear in savePref and in the migrations. A new BuiltinKind
        // must be mapped in every one of them, or the exhaustive when will not compile.
        val key = when (kind) {
            BuiltinKind.PARK_P -> "vehicle_auto_builtin_park_p"
            BuiltinKind.GEAR_R_FRONT_WINDOWS -> "vehicle_auto_builtin_gear_r_front_windows"
            BuiltinKind.SPEED80_WINDOWS -> "vehicle_auto_builtin_speed80_windows"
        }
        // A missing key reads as false, so a built-in stays off until something writes true.
        return context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean(key, false)
    }

    /**
     * Takes no on/off argument: it always switches the built-in off and records it as removed.
     * savePref already calls applyRules, and because the switch is now false the built-in is left
     * out of that rebuild before addBuiltin runs.
     */
    fun setEnabled(context: Context, kind: BuiltinKind) {
        savePref(context, kind, false)
        // 关闭内置 = 移除（同自定义规则语义）：记入已删除内置，列表/引擎都看不见
        SeatLevels.addBuiltin(context, kind)
        // 从引擎移除该内置规则
        SolviViaEngine.forgetRule(kind.key)
    }

    /** 保存内置规则开关；关闭时清掉其引擎状态，然后重新应用规则 */
    fun savePref(context: Context, kind: BuiltinKind, enabled: Boolean) {
        val key = when (kind) {
            BuiltinKind.PARK_P -> "vehicle_auto_builtin_park_p"
            BuiltinKind.GEAR_R_FRONT_WINDOWS -> "vehicle_auto_builtin_gear_r_front_windows"
            BuiltinKind.SPEED80_WINDOWS -> "vehicle_auto_builtin_speed80_windows"
        }
        context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean(key, enabled).apply()
        // Pending engine state is cleared only when switching off. Switching on keeps whatever the
        // engine holds for that key.
        if (!enabled) {
            SolviViaEngine.resetPending(kind.key)
        }
        // Rebuilds listeners at once even if this boot was already applied, so a change takes
        // effect without a reboot.
        applyRules(context)
    }

    /** target 规则是否与已启用的规则冲突（可排除 excludeCustomKey 的自定义规则与 selfKind 的内置规则） */
    fun hasConflict(context: Context, target: VehicleRule, excludeCustomKey: String? = null, selfKind: BuiltinKind? = null): Boolean {
        // 启用的自定义规则（排除正在编辑的那条）
        for (r in SeatLevels.loadRules(context)) {
            // excludeCustomKey skips the custom rule being edited, so it is not compared with its
            // own saved version.
            if (excludeCustomKey != null && r.id == excludeCustomKey) continue
            // Disabled custom rules are never treated as conflicts.
            if (r.enabled && conflicts(r, target)) return true
        }
        for (k in BuiltinKind.entries) {
            // selfKind skips the built-in being edited. Removed or disabled built-ins are ignored,
            // the same way buildRules ignores them.
            if (k == selfKind) continue
            if (k.key in (LauncherPrefs.get(context).getStringSet(REMOVED_PREF, null)?.toSet() ?: emptySet())) continue
            if (isEnabled(context, k) && conflicts(toRule(k), target)) return true
        }
        return false
    }

    /**
     * 两条规则冲突：
     *   ① 同类触发条件可能同时成立：挡位有交集；车速同向，或反向且区间相交；车门状态有相同项；
     *   ② 且动作相同，或动作互斥（开↔关、不同档位、不同开合等）。
     */
    fun conflicts(a: VehicleRule, b: VehicleRule): Boolean {
        // Rules with different trigger kinds never conflict, whatever their actions.
        if (a.kind != b.kind) return false
        // ① 两条件能否同时为真
        when (a.kind) {
            DoorKind.GEAR_ENTER -> {
                // 挡位无交集 → 不冲突
                if (a.gears.none { it in b.gears }) return false
            }
            DoorKind.SPEED -> {
                // 同向(均升或均降)：恒同时满足→必冲突；反向(升vs降)：仅当存在车速在区间内才冲突
                var sc = false
                // The labelled break stops both loops at the first pair of conditions that can
                // hold at the same time. sc stays false only if no pair overlaps.
                outer@ for (ta in a.speeds) for (tb in b.speeds) {
                    if (ta == tb) { sc = true; break@outer }
                    // For example, rising above 80 and rising above 100 both hold at 120, so two
                    // conditions with the same direction always overlap.
                    val sameDir = (ta.above && tb.above) || (!ta.above && !tb.above)
                    if (sameDir) { sc = true; break@outer }
                    val (ups, downs) = if (ta.above) ta to tb else tb to ta // ups 升，downs 降
                    // ups is the condition whose above is true and downs the one whose above is
                    // false. They conflict only when ups.speed <= downs.speed. A rising 60 and a falling 80 can both
                    // hold between 60 and 80, so they conflict. A rising 90 and a falling 80 never
                    // overlap.
                    if (ups.speed <= downs.speed) { sc = true; break@outer }    // 区间有交
                }
                // Without any overlapping speed pair, the actions are never compared.
                if (!sc) return false
            }
            // Overlap needs an entry with both the same position and the same active flag.
            // Matching the position alone is not enough.
            DoorKind.DOOR, DoorKind.TRUNK -> {
                // 车门状态同槽 + 同开/关才算重叠；无重叠 → 不冲突
                if (a.positions.none { da -> b.positions.any { it.position == da.position && it.active == da.active } }) return false
            }
        }
        // ② 相同动作直接冲突
        val ea = a.actions.toSet(); val eb = b.actions.toSet()
        // This checks exact equality of action items. The checks below compare only action types
        // to find pairs that cancel each other out.
        if (ea.isNotEmpty() && ea.any { it in eb }) return true
        val mutualCaseItems = a.actionTypes().toSet(); val mutualDefaultItems = b.actionTypes().toSet()
        // Every type of the first rule is paired with every type of the second. p is an unordered
        // pair, so one check covers both orders.
        for (x in mutualCaseItems) for (y in mutualDefaultItems) {
            val p = setOf(x, y)
            // AC：开空调 ↔ 关空调
            if (p == setOf(ActionType.AC_ON, ActionType.AC_OFF)) return true
            // AC：关空调 ↔ 空调子功能
            if (p.contains(ActionType.AC_OFF) && (p.contains(ActionType.AC_VENTILATION)
                    || p.contains(ActionType.AC_CYCLE_INTERNAL) || p.contains(ActionType.AC_CYCLE_EXTERNAL)
                    || p.contains(ActionType.AC_COMPRESSOR_ON) || p.contains(ActionType.AC_FRONT_DEFROST_ON)
                    || p.contains(ActionType.AC_REAR_DEFROST_ON))) return true
            // AC：内↔外循环；压缩机、前/后除霜 开↔关
            if (p == setOf(ActionType.AC_CYCLE_INTERNAL, ActionType.AC_CYCLE_EXTERNAL)) return true
            if (p == setOf(ActionType.AC_COMPRESSOR_ON, ActionType.AC_COMPRESSOR_OFF)) return true
            if (p == setOf(ActionType.AC_FRONT_DEFROST_ON, ActionType.AC_FRONT_DEFROST_OFF)) return true
            if (p == setOf(ActionType.AC_REAR_DEFROST_ON, ActionType.AC_REAR_DEFROST_OFF)) return true
            // 座椅通风档位（关 ↔ 低 ↔ 高）：不同档位互斥
            val v = setOf(ActionType.SEAT_VENT_OFF, ActionType.SEAT_VENT_LOW, ActionType.SEAT_VENT_HIGH)
            // x != y leaves equal levels to the exact-action check above. For example,
            // SEAT_VENT_LOW against SEAT_VENT_HIGH is a conflict.
            if (x in v && y in v && x != y) return true
            // 座椅加热档位（关 ↔ 低 ↔ 高）：不同档位互斥
            val ht = setOf(ActionType.SEAT_HEAT_OFF, ActionType.SEAT_HEAT_LOW, ActionType.SEAT_HEAT_HIGH)
            if (x in ht && y in ht && x != y) return true
            // 座椅气候关 ↔ 通风/加热的低、高档
            if (p.contains(ActionType.SEAT_CLIMATE_OFF) && (p.contains(ActionType.SEAT_VENT_LOW) || p.contains(ActionType.SEAT_VENT_HIGH)
                    || p.contains(ActionType.SEAT_HEAT_LOW) || p.contains(ActionType.SEAT_HEAT_HIGH))) return true
            // DRL：开 ↔ 关
            if (p == setOf(ActionType.DRL_ON, ActionType.DRL_OFF)) return true
            // 阅读灯：开 ↔ 关
            if (p == setOf(ActionType.READING_LIGHT_ON, ActionType.READING_LIGHT_OFF)) return true
            // 车窗：不同开合
            val wb = setOf(ActionType.WINDOWS_OPEN, ActionType.WINDOWS_VENT, ActionType.WINDOWS_VENTILATE, ActionType.WINDOWS_CLOSE)
            // Any two different whole-car window states conflict. For example, WINDOWS_VENT
            // against WINDOWS_CLOSE returns true.
            if (x in wb && y in wb && x != y) return true
            // 车窗：整车开合 ↔ 单个车窗升降
            val wf = setOf(ActionType.WINDOW_LF_OPEN, ActionType.WINDOW_LF_CLOSE,
                ActionType.WINDOW_RF_OPEN, ActionType.WINDOW_RF_CLOSE,
                ActionType.WINDOW_LR_OPEN, ActionType.WINDOW_LR_CLOSE,
                ActionType.WINDOW_RR_OPEN, ActionType.WINDOW_RR_CLOSE)
            // A whole-car window action conflicts with any single-window action. For example,
            // PARK_P's WINDOWS_CLOSE against a custom WINDOW_LF_OPEN conflicts, if the gear check
            // above found a shared gear.
            if ((x in wb && y in wf) || (y in wb && x in wf)) return true
            // 单个车窗：同一车窗升 ↔ 降
            if (listOf(
                    ActionType.WINDOW_LF_OPEN to ActionType.WINDOW_LF_CLOSE,
                    ActionType.WINDOW_RF_OPEN to ActionType.WINDOW_RF_CLOSE,
                    ActionType.WINDOW_LR_OPEN to ActionType.WINDOW_LR_CLOSE,
                    ActionType.WINDOW_RR_OPEN to ActionType.WINDOW_RR_CLOSE
                ).any { p == setOf(it.first, it.second) }) return true
            // 月天窗：不同状态互斥
            val sr = setOf(ActionType.MOON_ROOF_VENT, ActionType.MOON_ROOF_OPEN, ActionType.MOON_ROOF_CLOSE)
            if (x in sr && y in sr && x != y) return true
            // 遮阳帘：开 ↔ 关；后备箱：开 ↔ 关；无线充电：开 ↔ 关；动能回收：标准 ↔ 强
            if (p == setOf(ActionType.SUNSHADE_OPEN, ActionType.SUNSHADE_CLOSE)) return true
            if (p == setOf(ActionType.TRUNK_OPEN, ActionType.TRUNK_CLOSE)) return true
            if (p == setOf(ActionType.WIRELESS_ON, ActionType.WIRELESS_OFF)) return true
            if (p == setOf(ActionType.ENERGY_FEEDBACK_STANDARD, ActionType.ENERGY_FEEDBACK_STRONG)) return true
            // 预设音量：两个不同的音量预设互斥
            val va = VolumePresets.percentOf(x)
            val vb = VolumePresets.percentOf(y)
            // Any two different types that VolumePresets.percentOf maps to a value count as
            // conflicting, even if they map to the same percent.
            if (va != null && vb != null && x != y) return true
        }
        return false
    }

    /**
     * 应用规则：按当前规则列表启停挡位/车速/车门监听，并刷新车门/后备箱关注状态。
     */
    fun applyRules(context: Context) {
        val app = context.applicationContext
        // 0) 未解锁时暂停规则
        migrateV2(app); migrateV3(app); migrateV4(app)
        // Checked before taking the engine lock, so a locked app never rebuilds the rule list.
        if (!LicenseManager.isAppUnlocked(app)) {
            suspendRules(app)
            return
        }

        // 1) 按规则列表更新引擎监听
        synchronized(SolviViaEngine.lock) {
            val appCtx = app.applicationContext
            // The license is checked again inside the lock because it can change between the first
            // check and taking the lock. This branch clears the same engine state as suspendRules.
            if (!LicenseManager.isAppUnlocked(appCtx)) {
                SolviViaEngine.stopGearListening()
                SolviViaEngine.stopSpeedListening()
                SolviViaEngine.stopDoorListening()
                SolviViaEngine.askPending.clear()
                SolviViaEngine.deferredAsks.clear()
                SolviViaEngine.queuedRules.clear()
                SolviViaEngine.pendingStates.clear()
                SolviViaEngine.scheduledRunnables.values.forEach { SolviViaEngine.mainHandler.removeCallbacks(it) }
                SolviViaEngine.scheduledRunnables.clear()
                SolviViaEngine.appContext = null
            } else {
                // appContext is set before buildRules and before the listeners start, so engine
                // callbacks have a context from the start.
                SolviViaEngine.appContext = appCtx
                val rules = buildRules(appCtx)
                // Gear events are also needed by rules marked parkOnly or once, whatever their
                // kind. Such a rule keeps the gear listener running.
                val anyGearListening = rules.any { it.enabled && (it.kind == DoorKind.GEAR_ENTER || it.parkOnly || it.once) }
                val anySpeedListening = rules.any { it.enabled && it.kind == DoorKind.SPEED }
                val anyDoorListening = rules.any { it.enabled && (it.kind == DoorKind.DOOR || it.kind == DoorKind.TRUNK) }
                if (anyGearListening) {
                    // 尚未监听时才注册挡位监听
                    val wasOff = SolviViaEngine.gearListening.compareAndSet(false, true)
                    if (wasOff) {
                        GearboxStateBus.addGearListener(SolviViaEngine.gearListener)
                        GearboxStateBus.acquire(appCtx)
                        Log.i("SolviViaEng", "gear listening on")
                    }
                } else {
                    SolviViaEngine.stopGearListening()
                }
                if (anySpeedListening) SolviViaEngine.startSpeedListening(appCtx) else SolviViaEngine.stopSpeedListening()
                if (anyDoorListening) SolviViaEngine.startDoorListening(appCtx) else SolviViaEngine.stopDoorListening()
                // 刷新车门/后备箱关注状态
                SolviViaEngine.updateDoorInterest(appCtx)
                SolviViaEngine.updateTrunkInterest(appCtx)
                Log.i("SolviViaEng", "apply rules=${rules.size} gearListen=$anyGearListening speedListen=$anySpeedListening doorListen=$anyDoorListening doorInterest=${SolviViaEngine.doorInterest.get()} trunkInterest=${SolviViaEngine.trunkInterest.get()}")
            }
        }
        // This third check catches a lock that happened while the lock was held. In that case
        // applied stays false and the engine is suspended.
        if (!LicenseManager.isAppUnlocked(app)) {
            suspendRules(app)
            return
        }
        // 2) 标记本次开机已应用
        applied.set(true)
        // countActive runs the migrations again. Their flags are already set at this point, so
        // they return at once.
        Log.i(TAG, "applied, onCount=${countActive(app)}")
    }

    /** 未解锁时保留用户开关和自定义规则，只停止监听和待执行状态。 */
    fun suspendRules(context: Context) {
        // Does nothing when the app is unlocked, so callers can call it without checking the
        // license first.
        if (LicenseManager.isAppUnlocked(context)) return
        val appContext = context.applicationContext
        // Listeners, queues, pending states and posted callbacks are cleared under the engine
        // lock, so an engine step running at the same time does not see a half-cleared state.
        synchronized(SolviViaEngine.lock) {
            SolviViaEngine.stopGearListening()
            SolviViaEngine.stopSpeedListening()
            SolviViaEngine.stopDoorListening()
            SolviViaEngine.askPending.clear()
            SolviViaEngine.deferredAsks.clear()
            SolviViaEngine.queuedRules.clear()
            SolviViaEngine.pendingStates.clear()
            SolviViaEngine.scheduledRunnables.values
                .forEach { SolviViaEngine.mainHandler.removeCallbacks(it) }
            SolviViaEngine.scheduledRunnables.clear()
            SolviViaEngine.appContext = null
        }
        // The park monitors are stopped outside the engine lock. Their enabled flags and all rule
        // prefs are left untouched.
        parkac.ParkAcAutoOffMonitor.stop()
        parkseat.ParkSeatClimateMonitor.stop()
        parkdrl.ParkDrlAutoOffMonitor.stop()
        Log.i(TAG, "suspended (membership locked), prefs kept")
    }

    /**
     * 已解锁且有延迟的询问时，交给引擎线程处理。
     */
    fun scheduleRefresh(context: Context) {
        val appContext = context.applicationContext
        // Does nothing while the app is locked or when no ask is deferred. Otherwise the retry
        // runs on the engine executor instead of the calling thread.
        if (LicenseManager.isAppUnlocked(appContext) && SolviViaEngine.deferredAsks.isNotEmpty()) {
            SolviViaEngine.executor.execute { SolviViaEngine.retryDeferredAsks(appContext) }
        }
    }

    private const val TAG = "SolviVia"
}
