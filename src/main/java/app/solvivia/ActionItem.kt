package app.solvivia

/** 规则中的一个动作；value 只对 OPEN_APP 有意义（要打开的包名）。 */
data class ActionItem(val kind: ActionType, val value: String) {
    /** OPEN_APP 的包名；空白时为 null。 */
    val resolvedPackage: String? get() = value.trim().ifEmpty { null }
}
