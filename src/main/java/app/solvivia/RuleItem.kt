/*
 * A list row is either a builtin with its enabled flag or a custom rule.
 */
package app.solvivia

/** 规则列表中的一项：内置规则或自定义规则。 */
sealed class RuleItem

data class BuiltinItem(val kind: BuiltinKind, val enabled: Boolean) : RuleItem()

data class CustomItem(val config: VehicleRule) : RuleItem()
