/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.multimedia;

/** The item the car's own media player is playing. */
public class MediaInfo {

    public String fileName;
    public String artistName;
    public String albumName;
}
