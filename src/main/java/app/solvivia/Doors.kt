package app.solvivia

/** 门触发：门开合边沿的集合。 */
data class Doors(val edges: Set<DoorEdge>) : RuleTrigger()
