package app.solvivia

/** 车速条件：above 为真时车速升到 speed 及以上成立，否则降到 speed 及以下成立。 */
data class SpeedCondition(val speed: Int, val above: Boolean) {
    fun matches(kmh: Int): Boolean = if (above) kmh >= speed else kmh <= speed
}
