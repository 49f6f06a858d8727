/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.multimedia;

/** Callbacks of {@link BYDAutoMultimediaDevice}. */
public abstract class AbsBYDAutoMultimediaListener {

    /** 0 playing, 1 paused. */
    public void onPlayStateChanged(int playState) {
    }

    public void onMediaTypeChanged(int mediaType) {
    }
}
