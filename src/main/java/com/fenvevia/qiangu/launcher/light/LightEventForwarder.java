/*
 * Turns each light listener callback into the matching notify call on the light notification
 * helper. It passes along the broadcaster fixed at construction, together with the on state and
 * fromEvent flag unchanged. It keeps no other state, so one instance can be registered for all
 * three light kinds.
 */
package com.fenvevia.qiangu.launcher.light;

/**
 * Reading-light, headlight and daytime-light listener that forwards every callback to the core
 * notification broadcaster.
 */
public final class LightEventForwarder
        implements BYDLightDeviceManager.ReadingLightListener,
                   BYDLightDeviceManager.HeadlightListener,
                   BYDLightDeviceManager.DaytimeLightListener {

    public final LightCoreNotifications.Broadcaster broadcaster;

    public LightEventForwarder(LightCoreNotifications.Broadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void onReadingLightChanged(boolean on, boolean fromEvent) {
        LightCoreNotifications.notifyReadingLightChanged(broadcaster, on, fromEvent);
    }

    @Override
    public void onHeadlightChanged(boolean on, boolean fromEvent) {
        LightCoreNotifications.notifyHeadlightChanged(broadcaster, on, fromEvent);
    }

    @Override
    public void onDaytimeLightChanged(boolean on, boolean fromEvent) {
        LightCoreNotifications.notifyDaytimeLightChanged(broadcaster, on, fromEvent);
    }
}
