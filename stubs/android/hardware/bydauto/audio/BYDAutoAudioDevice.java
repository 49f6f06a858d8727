/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.audio;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * The car's audio unit: a five-band equalizer (gain 1..30 per band, 15 flat) and the sound
 * effect (1 none, 11 custom). Setters return 0 when accepted and -1 for a value out of range.
 */
public class BYDAutoAudioDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1002;
    private static final int BAND_COUNT = 5;
    private static BYDAutoAudioDevice instance;

    private final int[] equalizer = {15, 15, 15, 15, 15};
    private volatile int soundEffect = 1;

    private BYDAutoAudioDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoAudioDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoAudioDevice();
        }
        return instance;
    }

    /** Gain of band 1..5, or -1 for another band. */
    public synchronized int getEqualizer(int band) {
        if (band < 1 || band > BAND_COUNT) {
            return -1;
        }
        return equalizer[band - 1];
    }

    public synchronized int setEqualizer(int band, int gain) {
        if (band < 1 || band > BAND_COUNT || gain < 1 || gain > 30) {
            return -1;
        }
        equalizer[band - 1] = gain;
        return 0;
    }

    public int setSoundEffect(int effect) {
        soundEffect = effect;
        return 0;
    }
}
