/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.multimedia;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * The car's own media player. It starts paused (play state 1; 0 is playing) on media type 0
 * with nothing loaded, so {@link #getPlayMediaInfo()} is null. Entering a source makes it the
 * media type; there is no playlist, so skipping changes nothing. Commands return 0 when
 * accepted and -1 for a value they do not know.
 */
public class BYDAutoMultimediaDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1007;
    private static final int PLAYING = 0;
    private static final int PAUSED = 1;
    private static BYDAutoMultimediaDevice instance;

    private int playState = PAUSED;
    private int mediaType;

    private BYDAutoMultimediaDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoMultimediaDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoMultimediaDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoMultimediaListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoMultimediaListener listener) {
        removeListener(listener);
    }

    public synchronized int getMediaType() {
        return mediaType;
    }

    public synchronized int getPlayState() {
        return playState;
    }

    /** The item playing, or null when nothing is loaded. */
    public MediaInfo getPlayMediaInfo() {
        return null;
    }

    public int play() {
        return setPlayState(PLAYING);
    }

    public int pause() {
        return setPlayState(PAUSED);
    }

    public int previous() {
        return 0;
    }

    public int next() {
        return 0;
    }

    /** Brings up the player's screen; a stand-in has none to show. */
    public int openUi() {
        return 0;
    }

    /** Switches to a media source (it becomes the media type), with or without its screen. */
    public int enterSource(int source, boolean withUi) {
        if (source < 0) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = mediaType != source;
            mediaType = source;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoMultimediaListener.class, l -> l.onMediaTypeChanged(source));
        }
        return 0;
    }

    private int setPlayState(int state) {
        boolean changed;
        synchronized (this) {
            changed = playState != state;
            playState = state;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoMultimediaListener.class, l -> l.onPlayStateChanged(state));
        }
        return 0;
    }
}
