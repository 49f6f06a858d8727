/*
 * Creates sample writers from a string and returns track input configuration by index.
 */
package media.muxer;

import app.sort.InputConfig;

public interface MuxerFactory {
    SampleWriter createMuxer(String str) throws MuxerException;

    InputConfig getTrack(int index);
}
