package app.solvivia

/**
 * 应用已解锁但桌面弹窗宿主未就绪时暂存的确认请求。
 */
data class AskDeferred(val requireGear: Int?, val reason: String, val doorEdge: Pair<DoorConfig, Boolean>?)
