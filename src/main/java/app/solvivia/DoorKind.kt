/*
 * Trigger kinds; their order sets the condition picker's tab indices.
 */
package app.solvivia

/** 规则的触发类别；序号 0..3 依次是挡位、车速、车门、后备箱。 */
enum class DoorKind {
    GEAR_ENTER,
    SPEED,
    DOOR,
    TRUNK,
}
