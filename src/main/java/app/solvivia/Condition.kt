package app.solvivia

/** 全部满足模式下逐项核对的条件：key 对应的当前值须等于 expected。 */
data class Condition(val key: String, val expected: Boolean)
