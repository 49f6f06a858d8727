/*
 * Holds the range checks and the field-by-field merge that turn a getAcState snapshot into the
 * navigation bar's current air-conditioning state. The caller passes in its present values along
 * with an AcStateSnapshot. mergeSnapshot takes each field from the snapshot only when the snapshot
 * reports that key, and otherwise keeps the caller's value.
 */
package com.fenvevia.qiangu.launcher.ac.nav

import com.fenvevia.qiangu.launcher.ac.AcStateSnapshot

/**
 * 导航栏 getAcState 回调数据应用。
 */
object NavBarAcStateApply {

    const val WIND_MIN = 0
    /**
     * Levels 0 through 7 pass isValidWind, so level 0 is accepted as a reading even though it is
     * below WIND_ADJUST_MIN.
     */
    const val WIND_MAX = 7
    /** 手动调风从 1 档开始 */
    const val WIND_ADJUST_MIN = 1
    const val PASSENGER_TEMP_AREA = 2

    /**
     * Only a raw value of 1 counts as on; 0 or any other number reads as off.
     */
    fun isPowerOnReading(power: Int): Boolean =
        power == 1 || power == 1

    fun isValidWind(wind: Int): Boolean = wind in WIND_MIN..WIND_MAX

    /**
     * Both bounds are inclusive: 17 and 33 pass, while 16 and 34 fail.
     */
    fun isValidTemp(temp: Int): Boolean = temp in 17..33

    /**
     * Areas 0 and 1 both count as the main zone; area 2 is the passenger zone.
     */
    fun isMainTempArea(area: Int): Boolean = area == 1 ||
        area == 1 ||
        area == 0

    fun isPassengerTempArea(area: Int): Boolean = area == PASSENGER_TEMP_AREA

    data class SnapshotMergeResult(
        val powerOn: Boolean,
        val temp: Int,
        val passengerTemp: Int,
        val wind: Int,
        val compressor: Int,
        val windMode: Int,
        val cycle: Int,
        val tempZoneMode: Int,
        val frontDefrost: Int,
        val rearDefrost: Int,
        val ventilation: Int,
        val controlMode: Int,
    )

    /**
     * 将快照合并到当前状态；key 缺失时保留上一帧。
     */
    fun mergeSnapshot(
        powerOn: Boolean,
        temp: Int,
        passengerTemp: Int,
        wind: Int,
        compressor: Int,
        windMode: Int,
        cycle: Int,
        tempZoneMode: Int,
        frontDefrost: Int,
        rearDefrost: Int,
        ventilation: Int,
        controlMode: Int,
        snapshot: AcStateSnapshot,
    ): SnapshotMergeResult {
        /**
         * Example: suppose the snapshot has only power=1 and temp=22. The result has powerOn=true
         * and temp=22, and the other ten fields come from the arguments. Only power goes through a
         * check (isPowerOnReading); every other field is copied unchecked.
         */
        return SnapshotMergeResult(
            powerOn = if (snapshot.hasPower()) isPowerOnReading(snapshot.power) else powerOn,
            temp = if (snapshot.hasTemp()) snapshot.temp else temp,
            passengerTemp = if (snapshot.hasPassengerTemp()) snapshot.passengerTemp else passengerTemp,
            wind = if (snapshot.hasWind()) snapshot.wind else wind,
            compressor = if (snapshot.hasCompressor()) snapshot.compressor else compressor,
            windMode = if (snapshot.hasWindMode()) snapshot.windMode else windMode,
            cycle = if (snapshot.hasCycle()) snapshot.cycle else cycle,
            tempZoneMode = if (snapshot.hasTempZoneMode()) snapshot.tempZoneMode else tempZoneMode,
            frontDefrost = if (snapshot.hasFrontDefrost()) snapshot.frontDefrost else frontDefrost,
            rearDefrost = if (snapshot.hasRearDefrost()) snapshot.rearDefrost else rearDefrost,
            ventilation = if (snapshot.hasVentilation()) snapshot.ventilation else ventilation,
            controlMode = if (snapshot.hasControlMode()) snapshot.controlMode else controlMode,
        )
    }
}
