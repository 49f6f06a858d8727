package app.rentalor;

import com.fenvevia.qiangu.launcher.ac.AcEventRelay;

/**
 * Links a reporter to the relay that pushes its coalesced changes as "engineSnapshotChanged"
 * (the 80 ms refresh task of {@link EngineDeviceManager}).
 */
public final class EngineUpdateHandler {
    public final EngineStatusReporter reporter;
    public final AcEventRelay eventRelay;

    public EngineUpdateHandler(EngineStatusReporter reporter, AcEventRelay eventRelay) {
        this.reporter = reporter;
        this.eventRelay = eventRelay;
    }
}
