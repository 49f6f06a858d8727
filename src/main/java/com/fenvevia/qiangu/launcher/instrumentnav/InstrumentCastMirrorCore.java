/*
 * Mirrors one display onto a caller-supplied Surface from a process with shell permission. start
 * reads the display's size and layer stack and fits the source into the view while keeping its
 * aspect ratio. It then replaces any earlier mirror with a new virtual display bound to the
 * Surface, and links the caller's token so that the token's death tears the mirror down. start,
 * stop and the death callback share static state under the class lock. injectMotion reads only the
 * volatile mirrored display id, so it does not take that lock.
 */
package com.fenvevia.qiangu.launcher.instrumentnav;

import android.graphics.Rect;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import java.lang.reflect.Method;

/**
 * 照屏进程里的仪表照屏（shell 权限）：建一块虚拟显示，把仪表屏的图层栈按比例投到调用方给的 Surface，
 * 居中留边；调用方的停止令牌死掉时自行撤掉。触摸注入到仪表屏。隐藏接口都走反射，缺了就按失败返回。
 */
public final class InstrumentCastMirrorCore {

    private static final String TAG = "InstCastMirrorCore";

    /** 一次贴屏的结果：实际显示号、源尺寸、画面在视图里的偏移、图层栈与错误说明。 */
    public static final class StartResult {
        public final boolean ok;
        public final int displayId;
        public final int srcW;
        public final int srcH;
        public final int offX;
        public final int offY;
        public final int layerStack;
        public final String err;

        StartResult(boolean ok, int displayId, int srcW, int srcH, int offX, int offY, int layerStack, String err) {
            this.ok = ok;
            this.displayId = displayId;
            this.srcW = srcW;
            this.srcH = srcH;
            this.offX = offX;
            this.offY = offY;
            this.layerStack = layerStack;
            this.err = err;
        }

        static StartResult fail(String err) {
            return new StartResult(false, 0, 0, 0, 0, 0, 0, err);
        }
    }

    private static IBinder virtualDisplay;
    private static IBinder stopToken;
    private static IBinder.DeathRecipient death;
    /**
     * Set to -1 whenever no mirror is live; injectMotion drops events while it is negative.
     */
    private static volatile int mirroredDisplayId = -1;

    private InstrumentCastMirrorCore() {}

    /**
     * 把 [displayId] 的画面（mainW×mainH，≤0 取整屏）投到 viewW×viewH 的 [surface]（≤0 取源尺寸）。
     * [layerStack] &lt; 0 时用该屏自己的图层栈。
     */
    public static synchronized StartResult start(int displayId, int mainW, int mainH, int viewW, int viewH,
            int layerStack, Surface surface, IBinder token) {
        if (surface == null || !surface.isValid()) return StartResult.fail("Surface 无效");
        try {
            Object info = Class.forName("android.hardware.display.DisplayManagerGlobal")
                    .getMethod("getInstance").invoke(null);
            info = info.getClass().getMethod("getDisplayInfo", int.class).invoke(info, displayId);
            if (info == null) return StartResult.fail("没有显示 " + displayId);
            int srcW = mainW > 0 ? mainW : info.getClass().getField("logicalWidth").getInt(info);
            int srcH = mainH > 0 ? mainH : info.getClass().getField("logicalHeight").getInt(info);
            int stack = layerStack >= 0 ? layerStack : info.getClass().getField("layerStack").getInt(info);
            int outW = viewW > 0 ? viewW : srcW;
            int outH = viewH > 0 ? viewH : srcH;
            // 等比缩放，居中留边。
            if ((long) outW * srcH > (long) outH * srcW) {
                outW = (int) ((long) outH * srcW / srcH);
            } else {
                outH = (int) ((long) outW * srcH / srcW);
            }
            int offX = ((viewW > 0 ? viewW : srcW) - outW) / 2;
            int offY = ((viewH > 0 ? viewH : srcH) - outH) / 2;
            // The old mirror is torn down only after every lookup has succeeded, so a bad display
            // id leaves a running mirror in place.
            stop();
            Class<?> sc = Class.forName("android.view.SurfaceControl");
            IBinder display = (IBinder) sc.getMethod("createDisplay", String.class, boolean.class)
                    .invoke(null, "qiangu-instcast", false);
            virtualDisplay = display;
            Class<?> tc = Class.forName("android.view.SurfaceControl$Transaction");
            Object t = tc.getConstructor().newInstance();
            tc.getMethod("setDisplaySurface", IBinder.class, Surface.class).invoke(t, display, surface);
            tc.getMethod("setDisplayProjection", IBinder.class, int.class, Rect.class, Rect.class)
                    .invoke(t, display, 0, new Rect(0, 0, srcW, srcH), new Rect(offX, offY, offX + outW, offY + outH));
            tc.getMethod("setDisplayLayerStack", IBinder.class, int.class).invoke(t, display, stack);
            tc.getMethod("apply").invoke(t);
            if (token != null) {
                // Token death runs stop on a binder thread; because stop takes the class lock, it
                // waits for any start in progress.
                IBinder.DeathRecipient r = InstrumentCastMirrorCore::stop;
                token.linkToDeath(r, 0);
                stopToken = token;
                death = r;
            }
            mirroredDisplayId = displayId;
            return new StartResult(true, displayId, srcW, srcH, offX, offY, stack, "");
        } catch (Throwable t) {
            Log.w(TAG, "mirror start failed", t);
            // Cleanup runs only for a display created in this call. stop has already reset the id
            // to -1 by then, so a negative id means the new display never reached the success
            // line.
            if (virtualDisplay != null && mirroredDisplayId < 0) stop();
            return StartResult.fail("贴屏失败: " + t);
        }
    }

    /** 撤掉虚拟显示；没有在照时什么也不做。 */
    public static synchronized void stop() {
        // Unlinking first keeps a later death of the old token from stopping a mirror started
        // afterwards.
        if (stopToken != null && death != null) {
            try {
                stopToken.unlinkToDeath(death, 0);
            } catch (Throwable ignored) {
            }
        }
        stopToken = null;
        death = null;
        mirroredDisplayId = -1;
        IBinder display = virtualDisplay;
        virtualDisplay = null;
        if (display == null) return;
        try {
            Class.forName("android.view.SurfaceControl").getMethod("destroyDisplay", IBinder.class).invoke(null, display);
        } catch (Throwable t) {
            Log.w(TAG, "mirror stop failed", t);
        }
    }

    /** 把已换算到仪表坐标的触摸注入仪表屏。 */
    public static void injectMotion(MotionEvent ev) {
        int displayId = mirroredDisplayId;
        if (ev == null || displayId < 0) return;
        try {
            // The event is retargeted to the mirrored display before injection; any failure is
            // only logged.
            MotionEvent.class.getMethod("setDisplayId", int.class).invoke(ev, displayId);
            Class<?> im = Class.forName("android.hardware.input.InputManager");
            Object manager = im.getMethod("getInstance").invoke(null);
            Method inject = im.getMethod("injectInputEvent", android.view.InputEvent.class, int.class);
            inject.invoke(manager, ev, 0);
        } catch (Throwable t) {
            Log.w(TAG, "inject failed: " + t);
        }
    }
}
