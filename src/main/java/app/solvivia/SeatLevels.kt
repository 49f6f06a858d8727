package app.solvivia

import android.content.Context
import android.util.Log
import com.fenvevia.qiangu.launcher.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自定义联动规则的存储（launcher_prefs 中的 JSON 数组），以及规则、条件和动作的显示文字。
 */
object SeatLevels {
    private const val TAG = "SolviVia"
    private const val RULES_PREF = "vehicle_auto_custom_rules_v1"
    private const val REMOVED_PREF = "vehicle_auto_builtin_removed_v1"

    /** 编辑框可选的最短间隔（秒）；0 为不限。 */
    val delayOptions: List<Int> = listOf(0, 10, 30, 60, 300, 600, 1800)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)

    fun newAction(kind: ActionType, value: String): ActionItem =
        ActionItem(kind, if (kind == ActionType.OPEN_APP) value.trim() else "")

    /** 已保存的自定义规则；解析时丢掉了旧格式的触发就把清理后的列表写回。 */
    @Synchronized
    fun loadRules(context: Context): List<VehicleRule> {
        val raw = prefs(context).getString(RULES_PREF, null) ?: return emptyList()
        val parsed = parse(raw)
        if (parsed.droppedLegacyTriggers) {
            store(context, parsed.rules)
            Log.i(TAG, "dropped legacy triggers, kept ${parsed.rules.size}")
        }
        return parsed.rules
    }

    fun findRule(context: Context, id: String): VehicleRule? = loadRules(context).firstOrNull { it.id == id }

    /** 按 id 替换或追加；空 id 的规则得到新 id。 */
    @Synchronized
    fun saveRule(context: Context, rule: VehicleRule): VehicleRule {
        val saved = if (rule.id.isEmpty()) rule.copy(id = "custom_" + System.currentTimeMillis()) else rule
        val list = ArrayList(loadRules(context))
        val index = list.indexOfFirst { it.id == saved.id }
        if (index >= 0) list[index] = saved else list.add(saved)
        store(context, list)
        return saved
    }

    @Synchronized
    fun deleteRule(context: Context, id: String) {
        val list = loadRules(context).filter { it.id != id }
        store(context, list)
    }

    /** 把内置规则记为已删除。 */
    @Synchronized
    fun addBuiltin(context: Context, kind: BuiltinKind) {
        val sp = prefs(context)
        val removed = HashSet(sp.getStringSet(REMOVED_PREF, null) ?: emptySet())
        if (removed.add(kind.key)) {
            sp.edit().putStringSet(REMOVED_PREF, removed).apply()
        }
    }

    fun listSeparator(context: Context): String = context.getString(R.string.automation_actions_joiner)

    fun formatPosition(context: Context, position: PositionCondition): String =
        position.position.label + (if (position.active) "打开" else "关闭")

    /** 规则的触发条件文字，如“挡位 P、R”。 */
    fun triggerLabel(context: Context, rule: VehicleRule): String {
        val separator = listSeparator(context)
        return when (rule.kind) {
            DoorKind.GEAR_ENTER -> context.getString(
                R.string.vehicle_rule_gear_format,
                rule.gears.joinToString(separator) { gearLabel(it) }
            )
            DoorKind.SPEED -> rule.speeds.joinToString(separator) {
                context.getString(if (it.above) R.string.vehicle_rule_speed_above else R.string.vehicle_rule_speed_below, it.speed)
            }
            DoorKind.DOOR, DoorKind.TRUNK -> rule.positions.joinToString(separator) { formatPosition(context, it) }
        }
    }

    fun formatAction(context: Context, action: ActionItem): String {
        val percent = VolumePresets.percentOf(action.kind)
        if (percent != null) return "音量$percent%"
        if (action.kind == ActionType.OPEN_APP) {
            val pkg = action.resolvedPackage ?: return "打开应用"
            val label = runCatching {
                val pm = context.packageManager
                pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString()
            }.getOrDefault(pkg)
            return "打开$label"
        }
        return when (action.kind) {
            ActionType.AC_ON -> "开空调"
            ActionType.AC_OFF -> "关空调"
            ActionType.AC_VENTILATION -> "空调通风"
            ActionType.AC_CYCLE_INTERNAL -> "内循环"
            ActionType.AC_CYCLE_EXTERNAL -> "外循环"
            ActionType.AC_COMPRESSOR_ON -> "开制冷"
            ActionType.AC_COMPRESSOR_OFF -> "关制冷"
            ActionType.AC_FRONT_DEFROST_ON -> "开前除霜"
            ActionType.AC_FRONT_DEFROST_OFF -> "关前除霜"
            ActionType.AC_REAR_DEFROST_ON -> "开后除霜"
            ActionType.AC_REAR_DEFROST_OFF -> "关后除霜"
            ActionType.SEAT_VENT_OFF -> "关座椅通风"
            ActionType.SEAT_VENT_LOW -> "座椅通风1档"
            ActionType.SEAT_VENT_HIGH -> "座椅通风2档"
            ActionType.SEAT_HEAT_OFF -> "关座椅加热"
            ActionType.SEAT_HEAT_LOW -> "座椅加热1档"
            ActionType.SEAT_HEAT_HIGH -> "座椅加热2档"
            ActionType.SEAT_CLIMATE_OFF -> "关座椅通风和加热"
            ActionType.DRL_ON -> "开日间灯"
            ActionType.DRL_OFF -> "关日间灯"
            ActionType.READING_LIGHT_ON -> "开阅读灯"
            ActionType.READING_LIGHT_OFF -> "关阅读灯"
            ActionType.WINDOWS_OPEN -> "车窗全开"
            ActionType.WINDOWS_CLOSE -> "车窗全关"
            ActionType.WINDOWS_VENT -> "车窗半开"
            ActionType.WINDOWS_VENTILATE -> "车窗通风"
            ActionType.WINDOW_LF_OPEN -> "开左前窗"
            ActionType.WINDOW_LF_CLOSE -> "关左前窗"
            ActionType.WINDOW_RF_OPEN -> "开右前窗"
            ActionType.WINDOW_RF_CLOSE -> "关右前窗"
            ActionType.WINDOW_LR_OPEN -> "开左后窗"
            ActionType.WINDOW_LR_CLOSE -> "关左后窗"
            ActionType.WINDOW_RR_OPEN -> "开右后窗"
            ActionType.WINDOW_RR_CLOSE -> "关右后窗"
            ActionType.MOON_ROOF_VENT -> "天窗通风"
            ActionType.MOON_ROOF_OPEN -> "开天窗"
            ActionType.MOON_ROOF_CLOSE -> "关天窗"
            ActionType.SUNSHADE_OPEN -> "开遮阳帘"
            ActionType.SUNSHADE_CLOSE -> "关遮阳帘"
            ActionType.TRUNK_OPEN -> "开后备箱"
            ActionType.TRUNK_CLOSE -> "关后备箱"
            ActionType.WIRELESS_ON -> "开无线充电"
            ActionType.WIRELESS_OFF -> "关无线充电"
            ActionType.ENERGY_FEEDBACK_STANDARD -> "能量回收标准"
            ActionType.ENERGY_FEEDBACK_STRONG -> "能量回收较强"
            ActionType.OPEN_MUSIC -> "打开音乐"
            else -> action.kind.id
        }
    }

    private fun gearLabel(gear: Int): String = when (gear) {
        1 -> "P"
        2 -> "R"
        3 -> "N"
        4 -> "D"
        5 -> "M"
        6 -> "S"
        else -> "?"
    }

    /** 解析存储的 JSON；类别不认识的旧格式触发被丢弃。 */
    fun parse(raw: String): ParseResult {
        val rules = ArrayList<VehicleRule>()
        var dropped = false
        val array = runCatching { JSONArray(raw) }.getOrElse { return ParseResult(emptyList(), true) }
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val kind = DoorKind.entries.firstOrNull { it.name == o.optString("kind") }
            if (kind == null) {
                dropped = true
                continue
            }
            val gears = ArrayList<Int>()
            o.optJSONArray("gears")?.let { a -> for (j in 0 until a.length()) gears.add(a.optInt(j)) }
            val speeds = ArrayList<SpeedCondition>()
            o.optJSONArray("speeds")?.let { a ->
                for (j in 0 until a.length()) {
                    val s = a.optJSONObject(j) ?: continue
                    speeds.add(SpeedCondition(s.optInt("speed"), s.optBoolean("above")))
                }
            }
            val positions = ArrayList<PositionCondition>()
            o.optJSONArray("positions")?.let { a ->
                for (j in 0 until a.length()) {
                    val p = a.optJSONObject(j) ?: continue
                    val door = DoorConfig.entries.firstOrNull { it.name == p.optString("door") } ?: continue
                    positions.add(PositionCondition(door, p.optBoolean("open")))
                }
            }
            val actions = ArrayList<ActionItem>()
            o.optJSONArray("actions")?.let { a ->
                for (j in 0 until a.length()) {
                    val item = a.optJSONObject(j) ?: continue
                    val type = ActionType.entries.firstOrNull { it.id == item.optString("type") } ?: continue
                    actions.add(newAction(type, item.optString("value")))
                }
            }
            rules.add(
                VehicleRule(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    kind = kind,
                    gears = gears,
                    speeds = speeds,
                    positions = positions,
                    actions = actions,
                    enabled = o.optBoolean("enabled", true),
                    inverse = o.optBoolean("inverse"),
                    delaySeconds = o.optInt("delay"),
                    optionOne = o.optBoolean("option1"),
                    optionTwo = o.optBoolean("option2"),
                    optionThree = o.optBoolean("option3"),
                    optionFour = o.optBoolean("option4"),
                )
            )
        }
        return ParseResult(rules, dropped)
    }

    private fun store(context: Context, rules: List<VehicleRule>) {
        val array = JSONArray()
        for (rule in rules) {
            val o = JSONObject()
                .put("id", rule.id)
                .put("name", rule.name)
                .put("kind", rule.kind.name)
                .put("gears", JSONArray(rule.gears))
                .put("speeds", JSONArray(rule.speeds.map { JSONObject().put("speed", it.speed).put("above", it.above) }))
                .put("positions", JSONArray(rule.positions.map { JSONObject().put("door", it.position.name).put("open", it.active) }))
                .put("actions", JSONArray(rule.actions.map { JSONObject().put("type", it.kind.id).put("value", it.value) }))
                .put("enabled", rule.enabled)
                .put("inverse", rule.inverse)
                .put("delay", rule.delaySeconds)
                .put("option1", rule.optionOne)
                .put("option2", rule.optionTwo)
                .put("option3", rule.optionThree)
                .put("option4", rule.optionFour)
            array.put(o)
        }
        prefs(context).edit().putString(RULES_PREF, array.toString()).apply()
    }
}
