/*
 * Keeps the latest pressure and temperature per tyre area in two concurrent maps. Pushed JSON
 * messages and read snapshots are both folded into these maps. Each merge writes only the values
 * it carries, then rebuilds a snapshot from the whole maps, so partial pushes add up to a fuller
 * picture over time.
 */
package com.fenvevia.qiangu.launcher.tyre

import com.fenvevia.qiangu.launcher.vehicle.VehiclePushAccumulator
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** 胎压：推送与读取结果按区合并。 */
class TyrePushAccumulator : VehiclePushAccumulator<TyrePressureSnapshot> {

    private val areaKpa = ConcurrentHashMap<Int, Int>()
    private val areaTempC = ConcurrentHashMap<Int, Int>()

    override fun hasData(): Boolean = areaKpa.isNotEmpty() || areaTempC.isNotEmpty()

    override fun mergePush(data: JSONObject): TyrePressureSnapshot? {
        // Checked first, so a message with any of the eight per-wheel keys is treated as a full
        // snapshot even if it also has tempArea or area.
        return if (hasFullSnapshotKeys(data)) {
            val snapshot = TyrePressureSnapshot.fromIpcJson(data)
            TyrePressureSnapshot.mergeAreas(areaKpa, snapshot)
            TyrePressureSnapshot.mergeTempAreas(areaTempC, snapshot)
            currentSnapshot()
        } else if (data.has("tempArea")) {
            val area = data.optInt("tempArea", -1)
            val tempC = TyreTemperatureValues.toCelsiusOrNull(
                data.optInt("tempValue", Int.MIN_VALUE),
            ) ?: return currentSnapshot()
            // The pushed area is translated with TyreWheelTempAreas before storing, whereas
            // pressure pushes use area exactly as given.
            areaTempC[TyreWheelTempAreas.toTyreArea(area)] = tempC
            currentSnapshot()
        } else {
            val area = data.optInt("area", -1)
            val kpa = TyrePressureValues.toKpaOrNull(data.optInt("value", -1))
                ?: return null
            areaKpa[area] = kpa
            currentSnapshot()
        }
    }

    override fun mergeRead(snapshot: TyrePressureSnapshot): TyrePressureSnapshot {
        TyrePressureSnapshot.mergeAreas(areaKpa, snapshot)
        TyrePressureSnapshot.mergeTempAreas(areaTempC, snapshot)
        // Falls back to the read snapshot itself when nothing has accumulated, so a read of
        // empty() keeps its ok=false and its error message.
        return currentSnapshot() ?: snapshot
    }

    override fun current(): TyrePressureSnapshot? = currentSnapshot()

    private fun currentSnapshot(): TyrePressureSnapshot? {
        val snapshot = TyrePressureSnapshot.fromAreaMap(areaKpa, areaTempC)
        // Returns null when no area 1–4 holds any value. Otherwise the rebuilt snapshot has
        // errorMessage null and takes ok from the maps, not from the merged input.
        return snapshot.takeIf { it.hasAnyData() }
    }

    private fun hasFullSnapshotKeys(data: JSONObject): Boolean =
        data.has("fl") || data.has("fr") || data.has("rl") || data.has("rr") ||
            data.has("tfl") || data.has("tfr") || data.has("trl") || data.has("trr")
}
