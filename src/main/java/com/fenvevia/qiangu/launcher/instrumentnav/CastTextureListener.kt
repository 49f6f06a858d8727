/*
 * Forwards TextureView surface events into the shared state of InstrumentCastCenterHost. When the
 * surface becomes available or changes size, the buffer size is first set to the view size when
 * both sides are positive, and the rest of the event is ignored while attachDeferred is set. A new
 * surface cancels any pending debounce and rebind callbacks and attaches at once. A size change is
 * dropped if sizeUnchanged holds, and is marked pendingAttach while an attach is busy. Otherwise
 * it forces a relayout attach when the mirror is live, or else schedules a debounced attach.
 * Destroying the surface stops the mirror and returns true.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import android.graphics.SurfaceTexture
import android.view.TextureView

internal class CastTextureListener(
    private val texture: TextureView,
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        if (width > 0 && height > 0) {
            st.setDefaultBufferSize(width, height)
        }
        if (InstrumentCastCenterHost.attachDeferred) {
            return
        }
        InstrumentCastCenterHost.mainHandler.removeCallbacks(InstrumentCastCenterHost.attachDebounce)
        InstrumentCastCenterHost.mainHandler.removeCallbacks(InstrumentCastCenterHost.delayedRebind)
        InstrumentCastCenterHost.prepareWindowThenAttach(texture, width, height)
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        if (width > 0 && height > 0) {
            st.setDefaultBufferSize(width, height)
        }
        if (InstrumentCastCenterHost.attachDeferred) {
            return
        }
        if (InstrumentCastCenterHost.sizeUnchanged(width, height)) {
            return
        }
        if (InstrumentCastCenterHost.attachBusy) {
            InstrumentCastCenterHost.pendingAttach = true
            return
        }
        if (InstrumentCastCenterHost.mirrorLive) {
            InstrumentCastCenterHost.lastViewW = 0
            InstrumentCastCenterHost.lastViewH = 0
            InstrumentCastCenterHost.prepareWindowThenAttach(texture, forceRelayout = true)
        } else {
            InstrumentCastCenterHost.mainHandler.removeCallbacks(InstrumentCastCenterHost.attachDebounce)
            // Removing before posting means a burst of resize events collapses into one attach, 80
            // ms after the last of them.
            InstrumentCastCenterHost.mainHandler.postDelayed(InstrumentCastCenterHost.attachDebounce, 80L)
        }
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        InstrumentCastCenterHost.stopMirrorLocked()
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
