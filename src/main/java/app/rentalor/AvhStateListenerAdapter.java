package app.rentalor;

import com.fenvevia.qiangu.launcher.multimedia.BYDMultimediaDeviceManager;
import com.fenvevia.qiangu.launcher.multimedia.MultimediaCoreHandler;
import com.fenvevia.qiangu.launcher.multimedia.MultimediaCoreNotifications;

/**
 * Device-change listener that pushes the handler's fresh snapshot through the broadcaster. The
 * only kind in use is 3, the multimedia playback push.
 */
public final class AvhStateListenerAdapter implements BYDMultimediaDeviceManager.PlaybackChangeListener {
    public final MultimediaCoreHandler handler;
    public final int kind;
    public final MultimediaCoreNotifications.Broadcaster broadcaster;

    public AvhStateListenerAdapter(MultimediaCoreHandler handler, int kind,
            MultimediaCoreNotifications.Broadcaster broadcaster) {
        this.handler = handler;
        this.kind = kind;
        this.broadcaster = broadcaster;
    }

    @Override
    public void onPlaybackChanged() {
        MultimediaCoreNotifications.notifyPlaybackChanged(handler, broadcaster);
    }
}
