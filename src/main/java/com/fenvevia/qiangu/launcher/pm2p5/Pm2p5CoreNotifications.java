/*
 * Turns PM2.5 listener callbacks into pm2p5ValueChanged broadcasts. wirePush installs a listener
 * on the handler that passes each indoor and outdoor pair to broadcastPm2p5Values. The payload
 * holds only the sides that are not MIN_VALUE.
 */
package com.fenvevia.qiangu.launcher.pm2p5;

import org.json.JSONException;
import org.json.JSONObject;

/** PM2.5 变化的 {@code pm2p5ValueChanged} 广播组装。 */
public final class Pm2p5CoreNotifications {

    public interface Broadcaster {
        void broadcast(String method, JSONObject params);
    }

    private Pm2p5CoreNotifications() {
    }

    /** 广播 PM2.5 变更通知 */
    public static void broadcastPm2p5Values(Broadcaster b, int indoor, int outdoor) {
        buildAndBroadcastPm2p5(b, indoor, outdoor);
    }

    private static void buildAndBroadcastPm2p5(Broadcaster b, int indoor, int outdoor) {
        try {
            JSONObject p = new JSONObject();
            if (indoor != Integer.MIN_VALUE) {
                p.put(Pm2p5Ipc.KEY_INDOOR, indoor);
            }
            if (outdoor != Integer.MIN_VALUE) {
                p.put(Pm2p5Ipc.KEY_OUTDOOR, outdoor);
            }
            // Nothing is sent when both sides are missing. For example, (MIN_VALUE, 80) sends
            // {outdoor:80}. A JSONException is swallowed.
            if (p.length() > 0) {
                b.broadcast(Pm2p5Ipc.EVENT_PM25_CHANGED, p);
            }
        } catch (JSONException ignored) {
        }
    }

    /** 将 PM2.5 变更导向 core 广播 */
    public static void wirePush(Pm2p5CoreHandler h, Broadcaster b) {
        h.setValueChangeListener(new BYDPm2p5DeviceManager.ValueChangeListener() {
            @Override
            public void onPm2p5Changed(int indoor, int outdoor) {
                broadcastPm2p5Values(b, indoor, outdoor);
            }
        });
    }
}
