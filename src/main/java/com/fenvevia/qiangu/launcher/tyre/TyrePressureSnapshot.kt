/*
 * Holds one reading of four tyres' pressure in kPa and temperature in °C, any of which may be
 * null. It is built in one of three ways: as a fixed empty placeholder, from a JSON message keyed
 * per wheel, or from maps keyed by area number 1–4. The mergeAreas and mergeTempAreas helpers copy
 * a snapshot's non-null values back into such maps. A caller can use them to fold partial readings
 * together and then rebuild a snapshot with fromAreaMap.
 */
package com.fenvevia.qiangu.launcher.tyre

import org.json.JSONObject

data class TyrePressureSnapshot(
    val ok: Boolean,
    val errorMessage: String?,
    val leftFrontKpa: Int?,
    val rightFrontKpa: Int?,
    val leftRearKpa: Int?,
    val rightRearKpa: Int?,
    val leftFrontTempC: Int? = null,
    val rightFrontTempC: Int? = null,
    val leftRearTempC: Int? = null,
    val rightRearTempC: Int? = null,
) {
    /**
     * Missing values print as "--", so pressure 230 with no temperature gives FL=230/--°. The err
     * part is appended only when errorMessage is set.
     */
    fun formatLog(): String =
        "ok=$ok FL=${leftFrontKpa ?: "--"}/${leftFrontTempC ?: "--"}° " +
            "FR=${rightFrontKpa ?: "--"}/${rightFrontTempC ?: "--"}° " +
            "RL=${leftRearKpa ?: "--"}/${leftRearTempC ?: "--"}° " +
            "RR=${rightRearKpa ?: "--"}/${rightRearTempC ?: "--"}°" +
            (errorMessage?.let { " err=$it" } ?: "")

    fun hasAnyTemp(): Boolean =
        leftFrontTempC != null ||
            rightFrontTempC != null ||
            leftRearTempC != null ||
            rightRearTempC != null

    /**
     * True when any of the eight values is non-null. isAllEmpty alone looks only at pressures, so
     * a snapshot with only temperatures still counts as data here.
     */
    fun hasAnyData(): Boolean = !isAllEmpty || hasAnyTemp()

    companion object {
        @JvmStatic
        fun empty(): TyrePressureSnapshot = TyrePressureSnapshot(
            ok = false,
            errorMessage = "暂无胎压数据",
            leftFrontKpa = null,
            rightFrontKpa = null,
            leftRearKpa = null,
            rightRearKpa = null,
        )

        // Absent keys reach the converters as -1 for pressure and Int.MIN_VALUE for temperature.
        // ok is set to true whatever the converters return, so an all-null result still reports
        // ok.
        @JvmStatic
        fun fromIpcJson(data: JSONObject): TyrePressureSnapshot = TyrePressureSnapshot(
            ok = true,
            errorMessage = null,
            leftFrontKpa = TyrePressureValues.toKpaOrNull(data.optInt("fl", -1)),
            rightFrontKpa = TyrePressureValues.toKpaOrNull(data.optInt("fr", -1)),
            leftRearKpa = TyrePressureValues.toKpaOrNull(data.optInt("rl", -1)),
            rightRearKpa = TyrePressureValues.toKpaOrNull(data.optInt("rr", -1)),
            leftFrontTempC = TyreTemperatureValues.toCelsiusOrNull(data.optInt("tfl", Int.MIN_VALUE)),
            rightFrontTempC = TyreTemperatureValues.toCelsiusOrNull(data.optInt("tfr", Int.MIN_VALUE)),
            leftRearTempC = TyreTemperatureValues.toCelsiusOrNull(data.optInt("trl", Int.MIN_VALUE)),
            rightRearTempC = TyreTemperatureValues.toCelsiusOrNull(data.optInt("trr", Int.MIN_VALUE)),
        )

        // Areas: 1 = front left, 2 = front right, 3 = rear left, 4 = rear right
        fun fromAreaMap(
            areaKpa: Map<Int, Int>,
            areaTempC: Map<Int, Int> = emptyMap(),
        ): TyrePressureSnapshot {
            // ok is true when any area 1–4 has a pressure or temperature, and keys outside 1–4 are
            // ignored. For example, areaKpa {2=230} with no temperatures gives ok=true,
            // rightFrontKpa=230 and every other value null.
            val snapshot = TyrePressureSnapshot(
                ok = areaKpa[1] != null || areaKpa[2] != null || areaKpa[3] != null || areaKpa[4] != null ||
                    areaTempC[1] != null || areaTempC[2] != null || areaTempC[3] != null || areaTempC[4] != null,
                errorMessage = null,
                leftFrontKpa = areaKpa[1],
                rightFrontKpa = areaKpa[2],
                leftRearKpa = areaKpa[3],
                rightRearKpa = areaKpa[4],
                leftFrontTempC = areaTempC[1],
                rightFrontTempC = areaTempC[2],
                leftRearTempC = areaTempC[3],
                rightRearTempC = areaTempC[4],
            )
            return snapshot
        }

        // Only non-null pressures are written, so a null never clears an area. Merging a snapshot
        // that has only FL=220 into {1=230, 2=231} gives {1=220, 2=231}.
        fun mergeAreas(areaKpa: MutableMap<Int, Int>, snapshot: TyrePressureSnapshot) {
            snapshot.leftFrontKpa?.let { areaKpa[1] = it }
            snapshot.rightFrontKpa?.let { areaKpa[2] = it }
            snapshot.leftRearKpa?.let { areaKpa[3] = it }
            snapshot.rightRearKpa?.let { areaKpa[4] = it }
        }

        // Follows the same rule as mergeAreas for temperatures: an area keeps its stored value
        // unless the snapshot supplies a new one.
        fun mergeTempAreas(areaTempC: MutableMap<Int, Int>, snapshot: TyrePressureSnapshot) {
            snapshot.leftFrontTempC?.let { areaTempC[1] = it }
            snapshot.rightFrontTempC?.let { areaTempC[2] = it }
            snapshot.leftRearTempC?.let { areaTempC[3] = it }
            snapshot.rightRearTempC?.let { areaTempC[4] = it }
        }
    }

    /**
     * Covers pressures only; temperatures are checked by hasAnyTemp, and hasAnyData combines the
     * two.
     */
    val isAllEmpty: Boolean
        get() = leftFrontKpa == null &&
            rightFrontKpa == null &&
            leftRearKpa == null &&
            rightRearKpa == null
}
