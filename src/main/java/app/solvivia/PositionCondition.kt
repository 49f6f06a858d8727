package app.solvivia

/** 门条件：position 这扇门 active 为真时是打开，否则是关闭。 */
data class PositionCondition(val position: DoorConfig, val active: Boolean)
