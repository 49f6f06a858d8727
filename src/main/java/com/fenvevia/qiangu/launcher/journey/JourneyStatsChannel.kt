/*
 * Adapts journey stats to the generic VehicleDataChannel contract. It supplies the push event
 * name, IPC command, sdcard file path and connect policy, and hands all parsing and cache input
 * and output to JourneyStatsSnapshot and JourneyStatsSnapshotFile. IPC replies and push events use
 * the same JSON parser, and push values are merged with the current snapshot.
 */
package com.fenvevia.qiangu.launcher.journey

import android.content.Context
import com.fenvevia.qiangu.launcher.vehicle.VehicleCoreConnectPolicy
import com.fenvevia.qiangu.launcher.vehicle.VehicleDataChannel
import org.json.JSONObject

/**
 * Journey stats (trip mileage / elapsed time / fuel / elec) vehicle data channel.
 */
internal object JourneyStatsChannel : VehicleDataChannel<JourneyStatsSnapshot> {
  override val id = "journeyStats"
  override val pushEvent = "journeyStatsChanged"
  override val ipcCommand = "getJourneyStats"
  override val sdcardPath = "/storage/emulated/0/QGZM/data/journey_stats.json"
  override val connectPolicy = VehicleCoreConnectPolicy.SHELL
  override val heartbeatKeys =
      arrayOf(
          "journeyMileageKm",
          "journeyTimeHours",
          "fuelPhm",
          "elecPhm",
          "elecPercent",
          "fuelPercent",
          "elecRangeKm",
          "fuelRangeKm",
          "direction",
      )
  override val ipcMinIntervalMs = 5000L
  override val preferCacheBeforeIpc = false
  override val watchdogStaleMs = 0L

  /**
   * IPC replies arrive as already-parsed JSON objects, while parsePayload below receives a raw
   * string and leaves decoding to the file helper.
   */
  override fun parseIpcJson(data: JSONObject): JourneyStatsSnapshot =
      JourneyStatsSnapshot.fromIpcJson(data)

  override fun readAppCache(context: Context): JourneyStatsSnapshot? =
      JourneyStatsSnapshotFile.read(context)

  override fun readSdcardDirect(context: Context): JourneyStatsSnapshot? =
      JourneyStatsSnapshotFile.readSdcardDirect()

  /**
   * current may be null before any snapshot exists; mergePreferExisting decides which fields
   * survive.
   */
  override fun parsePush(data: JSONObject, current: JourneyStatsSnapshot?): JourneyStatsSnapshot? =
      JourneyStatsSnapshot.fromIpcJson(data).mergePreferExisting(current)

  /**
   * True when a percentage is known but its matching range is missing. Example: elecPercent 80
   * with elecRangeKm null gives true; if both percentages are null, the result is false whatever
   * the ranges are.
   */
  override fun needsSupplementalRead(value: JourneyStatsSnapshot): Boolean =
      (value.elecPercent != null && value.elecRangeKm == null) ||
          (value.fuelPercent != null && value.fuelRangeKm == null)

  override fun writeAppCache(context: Context, value: JourneyStatsSnapshot) {
    JourneyStatsSnapshotFile.writeFromApp(context, value)
  }

  /**
   * Validity means hasValue, so a snapshot with no fields set is rejected.
   */
  override fun isValid(value: JourneyStatsSnapshot): Boolean = value.hasValue()

  override fun parsePayload(raw: String): JourneyStatsSnapshot? =
      JourneyStatsSnapshotFile.parsePayload(raw)

  override fun formatLog(value: JourneyStatsSnapshot): String = value.formatLog()
}
