/*
 * Wraps the head unit's multimedia device. It reads play state, media type and track info, and
 * sends play/pause, skip, open-UI and source commands. It also forwards play-state and media-type
 * callbacks to a single replaceable listener. The constructor obtains the device and registers
 * this object as its listener through a Hookup, then keeps the device, error and registration
 * result. Every device query and command returns -1 or null instead of throwing, and release only
 * logs a failed unregister.
 */
package com.fenvevia.qiangu.launcher.multimedia;

import android.content.Context;
import android.hardware.bydauto.multimedia.AbsBYDAutoMultimediaListener;
import android.hardware.bydauto.multimedia.BYDAutoMultimediaDevice;
import android.hardware.bydauto.multimedia.MediaInfo;
import android.util.Log;

import com.fenvevia.qiangu.launcher.pm2p5.BYDPm2p5DeviceManager;

/**
 * 车机多媒体管理器：读播放状态、媒体类型与曲目信息，发播放/切曲/打开界面/切音源命令；
 * 播放状态或媒体类型变化时通知 {@link PlaybackChangeListener}。SDK 调用失败返回 -1。
 */
public class BYDMultimediaDeviceManager extends AbsBYDAutoMultimediaListener {
    private static final String TAG = "BYDMultimediaDeviceMgr";

    public interface PlaybackChangeListener {
        void onPlaybackChanged();
    }

    /**
     * The field is volatile, so a listener set by setPlaybackChangeListener or cleared by release
     * is seen by notifyChanged on whichever thread delivers the callbacks.
     */
    private volatile PlaybackChangeListener playbackChangeListener;
    private final BYDAutoMultimediaDevice device;
    private final boolean listenerRegistered;
    private final String initError;

    /** 不抛异常：getInstance 失败记入 initError；注册监听失败只让 listenerRegistered 为 false。 */
    public BYDMultimediaDeviceManager(Context context, PlaybackChangeListener listener) {
        this.playbackChangeListener = listener;
        BYDPm2p5DeviceManager.Hookup<BYDAutoMultimediaDevice> hookup = new BYDPm2p5DeviceManager.Hookup<>(TAG,
                () -> BYDAutoMultimediaDevice.getInstance(context), dev -> dev.registerListener(this));
        this.device = hookup.device;
        this.initError = hookup.error;
        this.listenerRegistered = hookup.registered;
    }

    public boolean isReady() {
        // When this is false, the getters and commands still return -1 or null, because a call on
        // a null device throws and is caught.
        return device != null && initError == null;
    }

    public String getInitError() { return initError; }
    public boolean isListenerRegistered() { return listenerRegistered; }

    public void setPlaybackChangeListener(PlaybackChangeListener listener) {
        this.playbackChangeListener = listener;
    }

    public void release() {
        playbackChangeListener = null;
        // The listener is cleared before unregistering, so a late callback reaches no one.
        // Unregistering is only attempted when registration succeeded.
        if (device != null && listenerRegistered) {
            try {
                device.unregisterListener(this);
            } catch (Throwable t) {
                Log.w(TAG, "unregisterListener failed: " + t.getMessage());
            }
        }
    }

    public int getMediaType() {
        try { return device.getMediaType(); } catch (Throwable t) { return -1; }
    }

    public int getPlayState() {
        try { return device.getPlayState(); } catch (Throwable t) { return -1; }
    }

    public MediaInfo getPlayMediaInfo() {
        try { return device.getPlayMediaInfo(); } catch (Throwable t) { return null; }
    }

    /** 播放中（playState 0）则暂停，否则播放。 */
    public int togglePlayPause() {
        // The state is read first and then one command is sent. A throw from either call yields
        // -1.
        try { return device.getPlayState() == 0 ? device.pause() : device.play(); } catch (Throwable t) { return -1; }
    }

    public int skipPrevious() {
        try { return device.previous(); } catch (Throwable t) { return -1; }
    }

    public int skipNext() {
        try { return device.next(); } catch (Throwable t) { return -1; }
    }

    public int openUi() {
        try { return device.openUi(); } catch (Throwable t) { return -1; }
    }

    public int enterWithSource(int source, boolean withUi) {
        try { return device.enterSource(source, withUi); } catch (Throwable t) { return -1; }
    }

    @Override
    public void onPlayStateChanged(int playState) {
        // Both callbacks drop their argument, so the listener has to re-read the state through
        // getPlayState or getMediaType.
        notifyChanged();
    }

    @Override
    public void onMediaTypeChanged(int mediaType) {
        notifyChanged();
    }

    private void notifyChanged() {
        // A local copy is used so that release nulling the field between the check and the call
        // cannot cause a null dereference.
        PlaybackChangeListener l = playbackChangeListener;
        if (l != null) l.onPlaybackChanged();
    }
}
