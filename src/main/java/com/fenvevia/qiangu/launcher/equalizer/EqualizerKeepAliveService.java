/*
 * Keeps the custom system equalizer applied while it is enabled. onStartCommand asks
 * EqualizerEngine whether the EQ is on and stops the service if it is not. Otherwise it reapplies
 * the EQ at once, registers one playback callback on the main-looper handler, and schedules
 * keepAliveTick 20 s out. onDestroy cancels both runnables on that shared handler and unregisters
 * the callback, but only if registration succeeded.
 */
package com.fenvevia.qiangu.launcher.equalizer;

import app.dock.pip.DelayedTaskRunnable;
import app.dock.pip.EqualizerEngine;
import app.dock.pip.EqualizerPlaybackCallback;
import tasks.AcIntReader;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * 系统 EQ 保活服务：启动时立即调用 {@link EqualizerEngine} 的 reapply，
 * 注册 AudioPlaybackCallback，并以 20s 间隔定时执行保活任务。
 * 是否开启自定义 EQ 由 {@link EqualizerEngine} 判定，未开启时服务直接停止。
 */
public final class EqualizerKeepAliveService extends Service {

    private static final String TAG = "EqKeepAlive";
    /** 定时保底轮询间隔（毫秒）。 */
    private static final long KEEP_ALIVE_INTERVAL_MS = 20_000L;

    /**
     * Bound to the main looper, so the posted runnables and the playback callback registered with
     * it run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DelayedTaskRunnable keepAliveTick =
            new DelayedTaskRunnable(0, this);
    public final AcIntReader keepAliveRetry =
            new AcIntReader(5, this);

    /** 持有 AudioManager 注册的 callback 引用，onDestroy 时 unregister。 */
    public EqualizerPlaybackCallback playbackCallback;

    @Override
    public IBinder onBind(Intent intent) {
        // 不提供 binder，纯后台服务。
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 未开启自定义 EQ 时停止服务；开启时返回 START_STICKY。
        if (!EqualizerEngine.INSTANCE.isEnabled(this)) {
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating a service that would only stop
            // itself again.
            return START_NOT_STICKY;
        }
        // 先立即 reapply 一次，不等下个定时 tick。
        EqualizerEngine.INSTANCE.reapply(this);

        // 注册播放回调；注册失败仅 log，不阻塞保活定时器。
        if (playbackCallback == null) {
            Object systemService = getSystemService(AUDIO_SERVICE);
            AudioManager audioManager =
                    systemService instanceof AudioManager ? (AudioManager) systemService : null;
            if (audioManager != null) {
                EqualizerPlaybackCallback cb = new EqualizerPlaybackCallback(this);
                try {
                    audioManager.registerAudioPlaybackCallback(cb, handler);
                    // Assigned only after a successful register, so onDestroy never unregisters a
                    // callback that was never added.
                    playbackCallback = cb;
                } catch (Throwable t) {
                    Log.w(TAG, "registerAudioPlaybackCallback failed", t);
                }
            }
        }

        // Removing before posting makes repeated starts reset the timer instead of stacking ticks.
        // For example, two starts 5 s apart leave a single tick due 20 s after the second.
        handler.removeCallbacks(keepAliveTick);
        handler.postDelayed(keepAliveTick, KEEP_ALIVE_INTERVAL_MS);
        Log.i(TAG, "keep-alive started");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(keepAliveTick);
        handler.removeCallbacks(keepAliveRetry);
        if (playbackCallback != null) {
            EqualizerPlaybackCallback cb = playbackCallback;
            // The field is cleared before unregistering, so it ends up null even if the unregister
            // call throws.
            playbackCallback = null;
            Object systemService = getSystemService(AUDIO_SERVICE);
            AudioManager audioManager =
                    systemService instanceof AudioManager ? (AudioManager) systemService : null;
            if (audioManager != null) {
                // Failures are swallowed so that super.onDestroy still runs.
                try {
                    audioManager.unregisterAudioPlaybackCallback(cb);
                } catch (Throwable ignored) {
                }
            }
        }
        Log.i(TAG, "keep-alive stopped");
        super.onDestroy();
    }
}
