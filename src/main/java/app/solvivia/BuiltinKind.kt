/*
 * Lists the built-in vehicle rules as a fixed set, each pairing a stored key string with a title
 * string resource, while the companion keeps three older keys beside them.
 */
package app.solvivia

import com.fenvevia.qiangu.launcher.R

/** 内置规则；key 记入已删除集合与引擎状态。 */
enum class BuiltinKind(val key: String, val titleRes: Int) {
    PARK_P("builtin_park_p", R.string.vehicle_builtin_park_p),
    GEAR_R_FRONT_WINDOWS("builtin_gear_r_front_windows", R.string.vehicle_builtin_gear_r_front_windows),
    SPEED80_WINDOWS("builtin_speed80_windows", R.string.vehicle_builtin_speed80_windows);

    companion object {
        /** v2 之前的三条停车内置（空调、座椅、日间灯自动关闭），已合并为 PARK_P。 */
        val legacyIds = listOf("builtin_park_ac_off", "builtin_park_seat_off", "builtin_park_drl_off")
    }
}
