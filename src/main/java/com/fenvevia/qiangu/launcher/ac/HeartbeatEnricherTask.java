/*
 * Binds a service, a heartbeat payload and an index into one HeartbeatEnricher, so each enrichment
 * step can be held and run as an object. Kinds 0 to 15 call the matching
 * AcCoreService.enrichHeartbeatN, and any other value calls enrichHeartbeat16. Tasks built with
 * the same payload object all write into that one JSONObject, so their effects add up on it in
 * whatever order the tasks are run.
 */
package com.fenvevia.qiangu.launcher.ac;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeartbeatEnricherTask implements AcCoreService.HeartbeatEnricher {
    public final int kind;
    public final AcCoreService service;
    /**
     * The enrich methods receive this exact object, so any change they make is visible to whoever
     * built the task and still holds the payload.
     */
    public final JSONObject payload;

    public HeartbeatEnricherTask(final AcCoreService service, final JSONObject payload, final int kind) {
        this.kind = kind;
        this.service = service;
        this.payload = payload;
    }

    /**
     * A JSONException thrown by the chosen enrich method is not caught here and passes on to the
     * caller of run.
     */
    @Override
    public final void run() throws JSONException {
        // Example: kind 7 calls enrichHeartbeat7, while 16, 40 or -1 all call enrichHeartbeat16.
        switch (this.kind) {
            case 0: AcCoreService.enrichHeartbeat0(this.service, this.payload); return;
            case 1: AcCoreService.enrichHeartbeat1(this.service, this.payload); return;
            case 2: AcCoreService.enrichHeartbeat2(this.service, this.payload); return;
            case 3: AcCoreService.enrichHeartbeat3(this.service, this.payload); return;
            case 4: AcCoreService.enrichHeartbeat4(this.service, this.payload); return;
            case 5: AcCoreService.enrichHeartbeat5(this.service, this.payload); return;
            case 6: AcCoreService.enrichHeartbeat6(this.service, this.payload); return;
            case 7: AcCoreService.enrichHeartbeat7(this.service, this.payload); return;
            case 8: AcCoreService.enrichHeartbeat8(this.service, this.payload); return;
            case 9: AcCoreService.enrichHeartbeat9(this.service, this.payload); return;
            case 10: AcCoreService.enrichHeartbeat10(this.service, this.payload); return;
            case 11: AcCoreService.enrichHeartbeat11(this.service, this.payload); return;
            case 12: AcCoreService.enrichHeartbeat12(this.service, this.payload); return;
            case 13: AcCoreService.enrichHeartbeat13(this.service, this.payload); return;
            case 14: AcCoreService.enrichHeartbeat14(this.service, this.payload); return;
            case 15: AcCoreService.enrichHeartbeat15(this.service, this.payload); return;
            default: AcCoreService.enrichHeartbeat16(this.service, this.payload);
        }
    }
}
