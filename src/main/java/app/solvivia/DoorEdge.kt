package app.solvivia

/** 一扇门的开/合。 */
data class DoorEdge(val door: DoorConfig, val open: Boolean)
