/*
 * Contract for a writer of encoded media samples: the handle that addTrack returns is what
 * writeSample takes, together with a buffer and its MediaCodec metadata.
 */
package media.muxer;

import android.media.MediaCodec;

import common.AppLaunchTarget;
import common.InputParams;

import dispatch.DelayedUpdate;

import java.nio.ByteBuffer;

public interface SampleWriter {
    DelayedUpdate addTrack(InputParams inputParams) throws MuxerException;

    void close() throws MuxerException;

    void setFormat(AppLaunchTarget appLaunchTarget);

    void writeSample(DelayedUpdate delayedUpdate, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) throws MuxerException;
}
