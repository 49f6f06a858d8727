/*
 * Passes door-state and auto-VIN callbacks straight to static push methods, each paired with the
 * broadcaster given at construction; it keeps no state of its own and filters nothing.
 */
package app.rentadex;

import com.fenvevia.qiangu.launcher.rentadex.BYDRentaDexDeviceManager;
import com.fenvevia.qiangu.launcher.rentadex.RentaDexCoreNotifications;

/**
 * Door and auto-VIN listener that forwards every callback to the core notification broadcaster.
 */
public final class RentaDexForwarder
        implements BYDRentaDexDeviceManager.DoorListener,
                   BYDRentaDexDeviceManager.AutoVinListener {

    public final RentaDexCoreNotifications.Broadcaster broadcaster;

    public RentaDexForwarder(RentaDexCoreNotifications.Broadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void onDoorStateChanged(int connectState, int door, boolean opened) {
        // All three arguments reach the broadcaster unchanged.
        RentaDexCoreNotifications.pushDoorState(broadcaster, connectState, door, opened);
    }

    @Override
    public void onAutoVinChanged(String value) {
        RentaDexCoreNotifications.pushAutoVin(broadcaster, value);
    }
}
