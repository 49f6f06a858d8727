/*
 * Connects a handler to a broadcaster, so that each changed snapshot is published as the
 * `journeyStatsChanged` event together with the sdcard snapshot path.
 */
package com.fenvevia.qiangu.launcher.journey;

import com.fenvevia.qiangu.launcher.vehicle.VehicleCorePublisher;

import org.json.JSONObject;

/** 推送行程变化事件（{@link JourneyStatsIpc#EVENT_JOURNEY_STATS_CHANGED}）。 */
public final class JourneyStatsCoreNotifications {

    private JourneyStatsCoreNotifications() {
    }

    private static void publishJourneyStatsChanged(VehicleCorePublisher.Broadcaster broadcaster, JSONObject data) {
        VehicleCorePublisher.publish(broadcaster, JourneyStatsIpc.EVENT_JOURNEY_STATS_CHANGED, data, JourneyStatsSnapshotFile.SDCARD_PATH);
    }

    public static void wirePush(JourneyStatsCoreHandler handler, VehicleCorePublisher.Broadcaster broadcaster) {
        // Replaces any listener set on the handler before.
        handler.setChangeListener(data -> publishJourneyStatsChanged(broadcaster, data));
    }
}
