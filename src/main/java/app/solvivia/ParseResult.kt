package app.solvivia

/**
 * 解析结果：联动规则列表，以及是否丢弃了旧的门触发。
 */
data class ParseResult(val rules: List<VehicleRule>, val droppedLegacyTriggers: Boolean)
