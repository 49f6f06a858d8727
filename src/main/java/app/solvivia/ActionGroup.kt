package app.solvivia

/** 动作选择框的一组动作；labels 为 null 时各项用动作本身的名称。 */
data class ActionGroup(val items: List<ActionItem>, val titleRes: Int, val labels: List<String>?)
