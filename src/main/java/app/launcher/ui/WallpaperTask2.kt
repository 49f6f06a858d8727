/*
 * Runs one of several wallpaper jobs on a DynamicWallpaperController, chosen by taskId. The jobs
 * are ending a swipe, a delayed toast, a readiness retry, a cold-boot video start, auto-switch and
 * next-wallpaper ticks, a transition timeout, a count refresh, preloading the next file, and a
 * random wallpaper for any id above 8. Each job reads and writes state held on the controller,
 * such as busy, active, pendingPath, swipeDirection and lastSetPath. Many jobs first check
 * activity.isUiAlive(). Follow-up work is rescheduled through the controller, not by reposting
 * this object here.
 */
package app.launcher.ui

import android.util.Log
import app.launcher.task.SwitchTask
import java.io.File

class WallpaperTask2(
    private val owner: DynamicWallpaperController,
    private val taskId: Int,
) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> {
                val activity = owner.activity
                // A dead UI still gets its swipe and layer type cleared; only a live one also has
                // slideWidth reset to 0.
                if (!activity.isUiAlive()) {
                    owner.clearSwipe()
                    owner.clearLayerType()
                    return
                }
                owner.clearLayerType()
                owner.slideWidth = 0
                owner.clearSwipe()
            }
            1 -> {
                // The toast shows only if refreshScheduled is still set when the job runs, so
                // clearing that flag beforehand suppresses it.
                if (owner.refreshScheduled && owner.activity.isUiAlive()) {
                    ToastHelper.showResource(owner.activity, false, 2131822701)
                }
            }
            2 -> owner.ensureWallpaperReady("retry")
            3 -> {
                val activity = owner.activity
                val videoPath = owner.pendingPath
                // A null or blank pendingPath, or a dead UI, stops playback; an inactive
                // controller only drops its queued playRunnable.
                if (videoPath == null || videoPath.isBlank() || !activity.isUiAlive()) {
                    owner.stopPlayback()
                    return
                }
                val handler = activity.mainHandler
                if (!owner.active) {
                    handler.removeCallbacks(owner.playRunnable)
                    return
                }
                // With dynamic mode on and a video path, an existing non-empty file clears the
                // cold-boot state, starts the video and schedules the auto-switch. A missing or
                // zero-length file instead drops the path and asks for the next switch in 800 ms.
                // A non-video path, or dynamic mode off, stops playback.
                if (owner.isDynamicEnabled() && MediaFileUtils.isVideoPath(videoPath)) {
                    val videoFile = File(videoPath)
                    if (videoFile.isFile && videoFile.length() > 0L) {
                        owner.coldBootPending = false
                        owner.pendingPath = null
                        handler.removeCallbacks(owner.playRunnable)
                        Log.i("DeskWallpaper", "cold-boot start video reason=timer")
                        owner.applyVideoWallpaper(videoPath, true)
                        owner.scheduleAutoSwitch()
                        return
                    }
                    owner.pendingPath = null
                    handler.removeCallbacks(owner.playRunnable)
                    owner.scheduleNextSwitch(delay = 800L)
                    return
                }
                owner.stopPlayback()
            }
            4 -> {
                if (owner.activity.isUiAlive()) {
                    // A busy or mid-swipe controller (swipeDirection not 0) skips the switch and
                    // calls scheduleAutoSwitch(true); otherwise it switches and schedules the next
                    // tick normally.
                    if (owner.active && owner.shouldAutoSwitch(null)) {
                        if (!owner.busy && owner.swipeDirection == 0) {
                            owner.switchToNext()
                            owner.scheduleAutoSwitch()
                        } else {
                            owner.scheduleAutoSwitch(true)
                        }
                    }
                }
            }
            5 -> {
                if (owner.activity.isUiAlive()) {
                    // Unlike job 4, this needs more than one wallpaper, and a busy or swiping
                    // controller falls back to scheduleVideoStart.
                    if (!owner.active || !owner.hasMultipleWallpapers(null)) return
                    if (!owner.busy && owner.swipeDirection == 0) {
                        owner.switchToNext()
                    } else {
                        owner.scheduleVideoStart()
                    }
                }
            }
            6 -> {
                // Does nothing unless the controller is still busy when the timeout fires.
                if (owner.busy) {
                    Log.w("DeskWallpaper", "wallpaper transition timeout, force clear")
                    val errPath = owner.lastSetPath
                    val cur = owner.currentView
                    val next = owner.nextView
                    // An image transition whose next view already has a drawable is finished: both
                    // animations are cancelled and the swipe is committed to lastSetPath.
                    if (errPath != null && !errPath.isBlank() &&
                        cur != null && next != null && next.drawable != null &&
                        !MediaFileUtils.isVideoFile(File(errPath))) {
                        cur.animate().cancel()
                        next.animate().cancel()
                        owner.commitSwipe(errPath, cur, next)
                        return
                    }
                    if (owner.isCurrentVideo()) {
                        // A stalled, timed-out video gets one extra 12 s wait: pendingRetries goes
                        // from 0 to 1, and the next timeout with pendingRetries at 1 falls through
                        // to the forced clear.
                        if (!owner.videoView.isPlaying() && owner.videoView.hasTimedOut() && owner.pendingRetries < 1) {
                            owner.pendingRetries++
                            owner.scheduleDelayed(12000L)
                            return
                        }
                        owner.setBusy(false)
                        owner.lastSetPath = null
                        owner.clearSwipe()
                        owner.clearLayerType()
                        if (!owner.videoView.isPlaying()) {
                            val videoPath = owner.activity.prefs().getString("wallpaper_path", null)
                            val previewFile = owner.previewPath?.let { File(it) }
                            // A null or blank wallpaper_path makes cp null, so the code skips
                            // reuse of the preview and reports the failure through
                            // onVideoPlayFailed.
                            val cp = videoPath?.let { if (!it.isBlank()) it else null }?.let { MediaFileUtils.canonicalPath(it) }
                            if (cp != null && previewFile != null) {
                                // 预览文件位于 video_wall_opt 目录或以 video_wall_opt- 开头时可直接复用
                                val parentName = previewFile.parentFile?.name
                                val isOptimized = if (parentName == null) {
                                    false
                                } else if (parentName != "video_wall_opt") {
                                    previewFile.name.startsWith("video_wall_opt-")
                                } else {
                                    true
                                }
                                if (isOptimized) {
                                    owner.resetOverlayOrder()
                                    owner.finishVideoCache(cp, previewFile, 0L)
                                    return
                                }
                            }
                            owner.onVideoPlayFailed(videoPath)
                        } else {
                            owner.resetOverlayOrder()
                        }
                    } else {
                        owner.setBusy(false)
                        owner.lastSetPath = null
                        owner.clearSwipe()
                        owner.clearLayerType()
                    }
                }
            }
            // The counts are read when this job runs and are handed to SwitchTask(owner, 22, ...)
            // through activity.runWhenReady.
            7 -> owner.activity.runWhenReady(SwitchTask(owner, 22, owner.getCounts()))
            8 -> {
                try {
                    val files = owner.getWallpaperFiles()
                    // Needs at least two files and a current index of 0 or more; the next index
                    // wraps through floorMod, so current 4 of 5 files gives index 0. Any Throwable
                    // is swallowed, so a failed preload does not propagate.
                    if (files.size > 1) {
                        val current = owner.findCurrentIndex(files)
                        if (current >= 0) {
                            val file = files.getOrNull(MediaFileUtils.floorMod(current + 1, files.size))
                            if (file != null) {
                                AppUtils.preloadWallpaper(owner.activity, file)
                            }
                        }
                    }
                } catch (e: Throwable) {
                }
            }
            else -> {
                val activity = owner.activity
                // Applies a random wallpaper only while the UI is alive and the activity is in the
                // foreground.
                if (!activity.isUiAlive() || !activity.isForeground()) return
                owner.applyRandomWallpaper()
            }
        }
    }
}
