/*
 * Door positions a rule can watch, each with a display label.
 */
package app.solvivia

/** 规则里的门位置。 */
enum class DoorConfig(val label: String) {
    LEFT_FRONT("左前门"),
    RIGHT_FRONT("右前门"),
    LEFT_REAR("左后门"),
    RIGHT_REAR("右后门"),
    TRUNK("后备箱"),
}
