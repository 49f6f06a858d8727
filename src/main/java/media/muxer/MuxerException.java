/*
 * Checked muxer failure with a message and cause; loading the class registers a module name.
 */
package media.muxer;

import common.CacheLevel;

public final class MuxerException extends Exception {
    static {
        CacheLevel.registerModule("media3.muxer");
    }

    public MuxerException(String str, Throwable th) {
        super(str, th);
    }
}
