/*
 * Implements one broadcaster interface per feature area plus the module-init hook, so a single
 * object can be handed to each area's notification code and every event raised there ends up on
 * the same AcCoreService. Both broadcast and broadcastEvent pass the event name and JSON payload
 * to service.broadcastEvent, and run hands the service to AcCoreService.initServiceModule. The
 * kind value, fixed at construction, picks a switch branch, but each branch makes the same
 * forwarding call.
 */
package com.fenvevia.qiangu.launcher.ac;

import com.fenvevia.qiangu.launcher.avh.AvhCoreNotifications;
import com.fenvevia.qiangu.launcher.rentadex.RentaDexCoreNotifications;
import com.fenvevia.qiangu.launcher.charging.ChargingCoreNotifications;
import com.fenvevia.qiangu.launcher.gearbox.GearboxCoreNotifications;
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCoreHandler;
import com.fenvevia.qiangu.launcher.light.LightCoreNotifications;
import com.fenvevia.qiangu.launcher.multimedia.MultimediaCoreNotifications;
import com.fenvevia.qiangu.launcher.pm2p5.Pm2p5CoreNotifications;
import com.fenvevia.qiangu.launcher.setting.SeatVentCoreNotifications;
import com.fenvevia.qiangu.launcher.setting.SocCoreNotifications;
import com.fenvevia.qiangu.launcher.slope.SlopeCoreNotifications;
import com.fenvevia.qiangu.launcher.tyre.TyreCoreNotifications;
import com.fenvevia.qiangu.launcher.vehicle.VehicleCorePublisher;

import org.json.JSONObject;

public final class AcEventRelay implements AcCoreService.ModuleInit, Pm2p5CoreNotifications.Broadcaster, InstrumentCastCoreHandler.EventBroadcaster, TyreCoreNotifications.Broadcaster, GearboxCoreNotifications.Broadcaster, MultimediaCoreNotifications.Broadcaster, ChargingCoreNotifications.Broadcaster, SeatVentCoreNotifications.Broadcaster, SocCoreNotifications.Broadcaster, SlopeCoreNotifications.Broadcaster, AvhCoreNotifications.Broadcaster, RentaDexCoreNotifications.Broadcaster, VehicleCorePublisher.Broadcaster, LightCoreNotifications.Broadcaster, AcCoreHandler.EventBroadcaster {
    /**
     * Set by whoever builds the relay and read only by the switches below; since all their
     * branches forward the same way, any int value gives the same behaviour.
     */
    public final int kind;
    /**
     * Receives every forwarded event and is also the argument passed on in run; it is set once and
     * never reassigned.
     */
    public final AcCoreService service;

    public AcEventRelay(final AcCoreService service, final int kind) {
        this.kind = kind;
        this.service = service;
    }

    /** The service every event goes to (callers name it the relay's bridge). */
    public AcCoreService getBridge() {
        return this.service;
    }

    /**
     * Entry point used through the feature broadcaster interfaces; the payload object goes through
     * as is, with no null check here, so a null data reaches broadcastEvent unchanged.
     */
    @Override
    public void broadcast(final String event, final JSONObject data) {
        switch (this.kind) {
            case 1:
                this.service.broadcastEvent(event, data);
                return;
            case 3:
                this.service.broadcastEvent(event, data);
                return;
            case 4:
                this.service.broadcastEvent(event, data);
                return;
            case 5:
                this.service.broadcastEvent(event, data);
                return;
            case 6:
                this.service.broadcastEvent(event, data);
                return;
            case 7:
                this.service.broadcastEvent(event, data);
                return;
            case 8:
                this.service.broadcastEvent(event, data);
                return;
            case 10:
                this.service.broadcastEvent(event, data);
                return;
            case 11:
                this.service.broadcastEvent(event, data);
                return;
            case 12:
                this.service.broadcastEvent(event, data);
                return;
            case 13:
                this.service.broadcastEvent(event, data);
                return;
            default:
                this.service.broadcastEvent(event, data);
        }
    }

    /**
     * Entry point for interfaces that name the method broadcastEvent; kind 2 has its own branch,
     * yet the default makes the same call, so both method names route identically.
     */
    @Override
    public void broadcastEvent(final String event, final JSONObject data) {
        switch (this.kind) {
            case 2:
                this.service.broadcastEvent(event, data);
                return;
            default:
                this.service.broadcastEvent(event, data);
        }
    }

    /**
     * ModuleInit hook: passes the held service to AcCoreService.initServiceModule, so the relay
     * can be run alongside other module initialisers.
     */
    @Override
    public void run() {
        AcCoreService.initServiceModule(this.service);
    }
}
