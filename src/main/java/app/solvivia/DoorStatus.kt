/*
 * Carries a match result where any non-null missing value makes it pending.
 */
package app.solvivia

/** 条件核对结果；pending 为还没有读数的第一个条件。 */
data class DoorStatus(val matched: Boolean, val missing: Any?) {
    val pending: Boolean get() = missing != null
}
