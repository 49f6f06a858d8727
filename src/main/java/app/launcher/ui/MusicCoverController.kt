/*
 * Drives the desktop music card in the main activity. It flips album covers and hands each real
 * cover to a background decode for the ambience image, spins the cover with a main-handler loop,
 * runs the title marquee, and keeps the source badge, equalizer and lyric indicators and the
 * source popup up to date. resume() registers the card's listeners, starts the hub and sets
 * running; release() takes most of that back down. The flags running, suspended, hidden and
 * blocked decide whether spin and marquee may run. Playback data comes from
 * MusicPlaybackHub.currentState through applyCurrentTrack into currentTrack and source, which then
 * choose the play icon, the spin and the app that openPlayer launches.
 */
package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListPopupWindow
import androidx.lifecycle.Lifecycle
import app.apps.LicenseManager
import app.boot.Analytics
import app.boot.AnalyticsEvent
import app.boot.LauncherHelper
import app.boot.MusicSource
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.ImageViewCompat
import app.desktop.DesktopChangeListener
import app.dock.pip.EqualizerEngine
import app.dock.pip.WidgetUpdater
import app.fileimport.JourneyUiCallback
import app.launcher.control.MainThreadTask
import app.launcher.task.SwitchTask
import app.localmusic.DismissListener
import app.localmusic.LocalMusicLauncher
import app.localmusic.MultiItemClickListener
import app.lyrics.LyricWindowController
import app.music.AppLabelFormatter
import app.music.DisplayTarget
import app.music.MusicAppLoader
import app.music.MusicAppResolver
import app.music.MusicPickerLauncher
import app.music.MusicPlaybackHub
import app.music.MusicPlaybackSnapshot
import app.music.MusicPlaybackState
import app.savedstate.HostActivity
import app.tasks.ui.UiActionRunnable
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.lang.ref.WeakReference

/**
 * Every view access goes through host.binding, and most methods first check hasBinding, so they
 * can be called while the activity has no views.
 */
class MusicCoverController(val host: MainActivity) {
  val activity: MainActivity get() = host
  val context: android.content.Context get() = host
  /** When the last throttled refresh ran (elapsedRealtime). */
  var lastTime = 0L
  /** A queued refresh of the card's state; cleared when it runs. */
  var pendingResolve: Runnable? = null

  /** The playback state changed: the card shows it again. */
  fun drawableStateChanged() = refreshLater()

  /** The desktop changed ([reason], e.g. its appearance): the card redraws track, spin and icons. */
  fun refresh(reason: Any?) {
    // Until the host is ready nothing is redrawn. After that the hub state is applied again and
    // the equalizer tint is worked out anew, because its inputs (preference, license, sessions)
    // may have changed.
    if (!host.isReady()) return
    refreshLater()
    refreshEqualizerIcon()
  }

  @Volatile var running = false
  /**
   * Makes sure the hub listener is added only once, however many times resume runs.
   */
  var registered = false

  /**
   * spinning means the rotation loop is on. spinPaused keeps it on but stops it from posting
   * frames, and setSpinning restarts the loop when either flag blocks it.
   */
  var spinning = false
  var spinPaused = false
  /**
   * Zero means the next frame has no previous time and uses the default 80 ms step.
   */
  var lastFrameTime = 0L
  /**
   * The last spin decision; null forces the next setSpinning call to act.
   */
  var lastState: Boolean? = null

  /**
   * Stays false until the first cover is placed; each later cover goes to the flipper's next
   * child.
   */
  var albumShown = false
  var lastCoverKey: Any? = null
  /**
   * Each decode request takes a fresh value. clearAmbience, or a failed submit, raises it again so
   * it no longer equals any id already handed out.
   */
  var loadCounter = 0
  var ambienceBitmap: Bitmap? = null
  var lastTitle = ""
  var marqueeOn = false
  var marqueeToken = 0
  /**
   * suspended and hidden together make up isSuspended(); blocked makes setSpinning and rotateStep
   * pause instead of spinning, and only resume clears it.
   */
  var suspended = false
  var hidden = false
  var blocked = false

  /**
   * Set by launchFallbackPlayer; while non-null it wins over source in openPlayer and
   * showSourceMenu.
   */
  @Volatile var overrideSource: MusicSource? = null
  @Volatile var currentTrack: MusicPlaybackSnapshot? = null
  @Volatile var source: MusicSource = MusicSource.ThirdParty
  var sourcePopup: ListPopupWindow? = null
  var resetCount = 0
  var lastActionTime = 0L

  /**
   * rotateStep posts this every 80 ms; pauseSpin and stopSpinning remove it.
   */
  val spinRunnable = SpinTask(this, 0)
  val sourceListener = DesktopChangeListener(4, this)
  val musicListener = MusicCardListener(this)
  val refreshRunnable = MediaControlGate(0, this)

  fun showCover(bitmap: Bitmap?) {
    if (!host.hasBinding()) return
    // All placeholder covers share one key, real covers are keyed by bitmap identity.
    val id: Any =
      if (bitmap != null && !bitmap.isRecycled) System.identityHashCode(bitmap)
      else "ph:2131231027"
    // The same cover, or a second placeholder, changes nothing: no flip and no new decode.
    if (id == lastCoverKey) return

    val flipper = host.binding.vfKugouAlbum
    // Returning before lastCoverKey is recorded means a later call with the same cover tries
    // again.
    if (flipper.childCount <= 0) {
      return
    }
    val oldAlbumShown = albumShown
    // The first cover replaces the shown child in place, with the index clamped into range. Later
    // ones go to the next child and wrap, e.g. with 2 children and child 1 shown, dst is 0.
    val dst =
      if (oldAlbumShown) (flipper.displayedChild + 1) % flipper.childCount
      else flipper.displayedChild.coerceIn(0, flipper.childCount - 1)

    val target = flipper.getChildAt(dst) as? ImageView ?: return
    lastCoverKey = id
    albumShown = true
    if (bitmap != null && !bitmap.isRecycled) {
      target.setImageBitmap(bitmap)
    } else {
      target.setImageResource(R.drawable.icon_title)
    }
    // The flipper only switches children when a cover was already showing; its layer type is reset
    // to none first.
    if (oldAlbumShown && dst != flipper.displayedChild) {
      if (flipper.layerType != View.LAYER_TYPE_NONE) {
        flipper.setLayerType(View.LAYER_TYPE_NONE, null)
      }
      flipper.displayedChild = dst
    }

    // A missing or recycled bitmap shows the placeholder, drops the ambience image and starts no
    // decode.
    if (bitmap == null || bitmap.isRecycled) {
      clearAmbience()
      return
    }
    if (!host.hasBinding()) {
      return
    }
    val loadId = ++loadCounter
    // The decode size never goes below 48 px, e.g. a 40 px dimension becomes 48.
    val sz = host.resources.getDimensionPixelSize(R.dimen.control_icon_large).let { if (it < 48) 48 else it }
    try {
      // Decoding runs on the host's background executor. If execute throws, the counter moves past
      // loadId so the failed request counts as stale.
      host.backgroundExecutor.execute(CoverDecodeTask( bitmap, this, sz, loadId))
    } catch (_: Throwable) {
      loadCounter++
    }
  }

  /**
   * Exposed to Java as changeSpinning.
   */
  @JvmName("changeSpinning")
  fun setSpinning(isPlaying: Boolean) {
    if (!host.hasBinding()) return
    if (blocked) {
      pauseSpin()
      return
    }
    val shouldSpin = isPlaying && !isSuspended()
    // Acts only when the decision changed, or when it should spin but the loop is off or paused;
    // repeated true calls while already spinning do nothing.
    if (lastState != shouldSpin || (shouldSpin && (!spinning || spinPaused))) {
      lastState = shouldSpin
      if (shouldSpin) {
        spinning = true
        spinPaused = false
        // Removing any queued frame before stepping keeps exactly one frame pending.
        host.mainHandler.removeCallbacks(spinRunnable)
        rotateStep()
      } else if (isPlaying) {
        pauseSpin()
      } else {
        stopSpinning(resetRotation = false)
      }
    }
  }

  fun setPlaying(isPlaying: Boolean) {
    val suspendedNow = isSuspended()
    // Returns when the two match: playing while suspended, or not playing while active. Not
    // playing while suspended pauses; playing while active refreshes the card.
    if (isPlaying == suspendedNow) return
    if (suspendedNow) {
      pauseSpin()
      updateTitleMarquee(false)
      return
    }
    // When the card is not running, it refreshes only if the activity is resumed and the card
    // already has a title or is spinning.
    if (!running) {
      if (!host.lifecycle.currentState.isAtLeast(
          Lifecycle.State.RESUMED)) return
      if (!spinning && lastTitle.length == 0) {
        return
      }
    }
    applyCurrentTrack()
    setSpinning(currentTrack?.playing == true)
    updateTitleMarquee(enabled = true)
  }

  fun updatePlayButton(playing: Boolean) {
    val iconRes = if (playing) R.drawable.icon_settings else R.drawable.icon_music_next
    host.binding.buttonTwo.setImageResource(iconRes)
    // The icon choice matches applyCurrentTrack, and the same flag drives the spin.
    setSpinning(playing)
  }

  fun updateSourceBadge(packageName: String?) {
    val a = host
    val tag = a.binding.layoutKugouSourceBadge
    val img = a.binding.ivKugouSourceBadge
    // A null or blank package hides the whole badge.
    if (packageName == null || packageName.isBlank()) {
      hideBadge()
      return
    }
    val safePkg = packageName.trim()
    // The vehicle-media marker and one fixed media-center package both show the title drawable
    // instead of an app icon.
    if (safePkg == "__vehicle_multimedia__" || safePkg == "com.fenvevia.mediacenter") {
      img.setImageResource(R.drawable.icon_title)
      tag.visibility = View.VISIBLE
      return
    }
    // The built-in player shows the launcher's own app icon, with a packaged resource used when
    // the lookup fails.
    val isSelf = AppLabelFormatter.isBuiltinPlayer(a, packageName)
    if (isSelf) {
      val appIcon = runCatching { a.packageManager.getApplicationIcon(a.packageName) }.getOrNull()
      if (appIcon != null) {
        img.setImageDrawable(appIcon)
      } else {
        img.setImageResource(2131623936)
      }
      tag.visibility = View.VISIBLE
      return
    }
    // Any other package shows its installed icon; an uninstalled package gives null and the badge
    // is hidden.
    val icon =
      if (!packageName.isBlank()) {
        if (AppLabelFormatter.isBuiltinPlayer(a, packageName)) {
          AppCompatResources.getDrawable(a, R.drawable.ic_local_music)
        } else {
          runCatching { a.packageManager.getApplicationIcon(packageName) }.getOrNull()
        }
      } else null
    if (icon == null) {
      hideBadge()
      return
    }
    img.setImageDrawable(icon)
    tag.visibility = View.VISIBLE
  }

  fun setTitle(title: CharSequence) {
    if (!host.hasBinding()) return
    val next = title.toString()
    val view = host.binding.tvKugouTitle
    val activeMarquee = running && !isSuspended()
    // An unchanged title only brings the marquee back in line with the current running and
    // suspended state.
    if (next == lastTitle) {
      if (marqueeOn != activeMarquee) updateTitleMarquee(activeMarquee)
      return
    }

    lastTitle = next
    view.text = title
    // A marquee scrolls only while the view is selected, which updateTitleMarquee toggles; -1
    // repeats it without end.
    view.isSingleLine = true
    view.ellipsize = TextUtils.TruncateAt.MARQUEE
    view.marqueeRepeatLimit = -1
    view.setHorizontallyScrolling(true)
    updateTitleMarquee(activeMarquee)
  }

  fun clearAmbience() {
    // Raised first so that a decode still in flight ends up with a stale id.
    loadCounter++
    val a = host
    // With no views left, only the bitmap is freed.
    if (!a.hasBinding()) {
      ambienceBitmap?.takeIf { !it.isRecycled }?.recycle()
      ambienceBitmap = null
      return
    }
    val iv = a.binding.ivKugouAlbumAmbience
    iv.setImageDrawable(null)
    iv.clearColorFilter()
    iv.visibility = View.INVISIBLE
    // The bitmap is detached from the view before recycling, so the ImageView never holds a
    // recycled bitmap.
    val old = ambienceBitmap
    ambienceBitmap = null
    old?.takeIf { !it.isRecycled }?.recycle()
  }

  fun hideBadge() {
    host.binding.ivKugouSourceBadge.setImageDrawable(null)
    host.binding.layoutKugouSourceBadge.visibility = View.GONE
  }

  fun isSuspended(): Boolean = suspended || hidden

  /**
   * Each frame turns the cover by the time elapsed since the last one: a full turn every 20000 ms,
   * so an 80 ms step adds 1.44 degrees.
   */
  fun rotateStep() {
    if (!spinning || spinPaused) {
      return
    }
    val a = host
    // Going to the background or losing the views ends the loop outright; being blocked or
    // suspended only pauses it.
    if (!a.isInForeground() || !a.hasBinding()) {
      stopSpinning(resetRotation = false)
      return
    }
    if (blocked || isSuspended()) {
      pauseSpin()
      return
    }
    val iv = a.binding.vfKugouAlbum
    val now = SystemClock.uptimeMillis()
    // Gaps are clamped to 1–320 ms so a long stall cannot jump the cover; the first frame assumes
    // 80 ms.
    var dt =
      if (lastFrameTime > 0L) {
        (now - lastFrameTime).coerceIn(1L, 320L)
      } else {
        80L
      }
    lastFrameTime = now
    iv.rotation =
      (iv.rotation + dt.toFloat() / 20000f * 360f).let { if (it >= 360f) it - 360f else it }
    a.mainHandler.postDelayed(spinRunnable, 80L)
  }

  fun release(soft: Boolean) {
    running = false
    suspended = false
    hidden = false
    WidgetUpdater.listeners.remove(musicListener)
    MusicPlaybackHub.setPhoneActive(false)
    // Counts every release, soft or hard.
    resetCount++

    sourcePopup?.dismiss()

    sourcePopup = null
    // A soft release keeps the title and the angle so the card can pick up where it left off. A
    // hard release clears the title, puts the rotation back to 0 and nulls lastState so the next
    // setSpinning acts.
    if (soft) {
      pauseSpin()
      updateTitleMarquee(false)
    } else {
      lastTitle = ""
      updateTitleMarquee(false)
      stopSpinning(true)
      lastState = null
    }
  }

  fun resume() {
    val wasBlocked = blocked
    blocked = false
    // When already running, only a cleared block triggers a fresh apply and spin check.
    if (running) {
      if (wasBlocked) {
        applyCurrentTrack()
        setSpinning(currentTrack?.playing == true || false)
      }
      return
    }
    running = true

    val listener = musicListener
    WidgetUpdater.listeners.addIfAbsent(listener)
    // The hub is started and told the phone is active before the desktop listener is added and the
    // current state is read.
    MusicPlaybackHub.init(host)
    MusicPlaybackHub.setPhoneActive(true)
    if (!registered) {
      MusicPlaybackHub.addListener(sourceListener, DisplayTarget.Desktop)
      registered = true
    }
    refreshEqualizerIcon()
    updateLyricToggle(LyricWindowController.isLyricWindowEnabled(host))
    // currentTrack is refreshed before setSpinning reads its playing flag.
    applyCurrentTrack()
    setSpinning(currentTrack?.playing == true || false)
    updateTitleMarquee(enabled = true)
  }

  /** Shows the hub's current track and play state again. */
  fun refreshLater() {
    if (!host.isReady()) return
    applyCurrentTrack()
    setSpinning(currentTrack?.playing == true)
  }

  fun launchFallbackPlayer() {
    if (!host.isInForeground()) return
    MusicPlaybackState.secondaryInstance.pinPackage(host, host.packageName)
    // Label formatting is held back for 12 s from now on the elapsed-realtime clock.
    AppLabelFormatter.suppressUntil = SystemClock.elapsedRealtime() + 12000L
    LocalMusicLauncher.launch(host, true)
    // Sets the local-music override and badge right away, without waiting for the hub to report.
    overrideSource = MusicSource.ThirdParty
    updateSourceBadge("__builtin_local_music__")
    host.mainHandler.post(SpinTask(this, 1))
  }

  fun openPlayer() {
    Analytics.markInteraction()
    val ctx = host.applicationContext
    // The override wins over the hub's source; vehicle media always goes to the picker.
    val currentSource = overrideSource ?: source
    if (currentSource == MusicSource.VehicleMedia) {
      openMusicPicker()
      return
    }
    // The playing track's package is used only when that track comes from a third-party source.
    var thirdPkg = currentTrack?.thirdParty?.packageName?.takeIf { !it.isBlank() && currentTrack?.source == MusicSource.ThirdParty }
    val state = MusicPlaybackState.secondaryInstance
    // With the third-party override the pinned package wins; otherwise it only fills in when the
    // track gives none.
    if (overrideSource == MusicSource.ThirdParty) {
      thirdPkg = state.getPinnedPackage(ctx) ?: thirdPkg
    } else if (thirdPkg == null) {
      thirdPkg = state.getPinnedPackage(ctx)
    }

    val activity = host
    val applicationContext = activity.applicationContext
    if (!AppLabelFormatter.isVehicleMediaPackage(thirdPkg)) {
      // With no package at all, a last-used vehicle-media package in preferences sends the user to
      // the picker.
      if (thirdPkg == null || thirdPkg.isBlank()) {
        val sharedPreferences = applicationContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)

        val pkg = sharedPreferences.getString("music_last_package", null)?.trim()?.takeIf { it.length > 0 }
        if (AppLabelFormatter.isVehicleMediaPackage(pkg)) {
          openMusicPicker()
          return
        }
      }
      val pinnedPkg = state.getPinnedPackage(applicationContext)
      val sharedPreferences2 = applicationContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
      val raw = sharedPreferences2.getString("music_last_package", null)
      val lastPkg = raw?.trim()?.takeIf { it.length > 0 }
      // The first non-blank of: the chosen package, the pinned one, the last-used one unless that
      // is vehicle media.
      val target =
        sequenceOf(
            thirdPkg,
            pinnedPkg,
            lastPkg?.takeIf { !AppLabelFormatter.isVehicleMediaPackage(it) })
          .filter { !it.isNullOrBlank() }
          .firstOrNull()
      if (target != null) {
        // The built-in player is opened through the local-music path, not a launch intent.
        if (AppLabelFormatter.isBuiltinPlayer(applicationContext, target)) {
          launchFallbackPlayer()
          return
        }
        // A package with no launch intent falls through to the fallback chain below.
        val intent = activity.packageManager.getLaunchIntentForPackage(target)
        if (intent != null) {
          if (!activity.isInForeground()) {
            return
          }

          // NEW_TASK starts the player in its own task.
          val launchIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          val result =
            runCatching {
                activity.startActivity(launchIntent)
                Unit
              }
          // A failed start shows a toast; a successful one pins the package so the next open
          // prefers it.
          if (result.isFailure) {
            ToastHelper.showResource(activity, long = false, message = R.string.toast_open_failed)
          } else {
            state.pinPackage(applicationContext, target)
          }
          return
        }
      }
      // Fallback order: local music, then the vehicle-media picker, then a toast that there is no
      // music app.
      if (MusicAppResolver.hasLocalMusic(applicationContext)) {
        launchFallbackPlayer()
      } else if (MusicAppResolver.hasVehicleMedia(applicationContext)) {
        openMusicPicker()
      } else {
        ToastHelper.showResource(activity, long = false, message = R.string.toast_no_music_app)
      }
    } else {
      openMusicPicker()
    }
  }

  fun openMusicPicker() {
    MusicPlaybackHub.enqueueLoad(host, JourneyUiCallback(8, this))
  }

  fun pauseSpin() {
    if (!spinning) return
    spinPaused = true
    lastFrameTime = 0L
    host.mainHandler.removeCallbacks(spinRunnable)
  }

  fun showSourceMenu(anchor: View, sources: List<String>) {
    val dialogTextColor = LauncherHelper.getThemeTextColor(host)
    val dialogNight = LauncherHelper.isNightMode(host)
    val dialogSelectedBg = if (dialogNight) 0x18FFFFFF else 0x12000000
    val dialogRadius = host.resources.getDimension(R.dimen.dialog_radius)
    val dialogItemHeight = host.resources.getDimensionPixelSize(R.dimen.dialog_item_height)
    val dialogPaddingH = host.resources.getDimensionPixelSize(R.dimen.dialog_radius)
    val dialogPaddingV = host.resources.getDimensionPixelSize(R.dimen.dp_12)
    val dialogTextSize = host.resources.getDimension(R.dimen.dialog_item_height)

    // Package that is marked as the current choice in the menu.
    val state = MusicPlaybackState.secondaryInstance
    // Ordinal 0 marks the vehicle-media marker when that media exists. Ordinal 1 marks the pinned
    // package under the third-party override, otherwise the playing track's package. Anything else
    // falls back to the pinned package or the resolver's current one.
    val currentPackage = run {
      when ((overrideSource ?: source).ordinal) {
        0 -> {
          if (MusicAppResolver.hasVehicleMedia(host)) return@run "__vehicle_multimedia__"
        }
        1 -> {
          if (overrideSource == MusicSource.ThirdParty) {
            state.getPinnedPackage(host)?.let { return@run it }
          }
          val trackPackage = currentTrack?.thirdParty?.packageName?.takeIf { !it.isBlank() }
          if (currentTrack?.playing == true && trackPackage != null) return@run trackPackage
        }
      }
      state.getPinnedPackage(host) ?: MusicAppResolver.getCurrentPackage(host)
    }
    val adapter = ErrorSink(sources, this, dialogTextColor, currentPackage, dialogPaddingH, dialogPaddingV, dialogTextSize, dialogRadius, dialogSelectedBg, dialogItemHeight)
    val background =
      GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = host.resources.getDimension(R.dimen.dialog_corner_radius)
        // ORing with opaque black forces full alpha on the card color.
        setColor(Color.BLACK or LauncherHelper.getCardColor(host))
        // The stroke is one density unit truncated, but never under 1 px.
        setStroke(
          host.resources.displayMetrics.density.toInt().let { if (it < 1) 1 else it },
          if (dialogNight) 0x33FFFFFF else 0x1A000000)
      }
    val popupMarginTop = host.resources.getDimensionPixelSize(R.dimen.dialog_item_height)
    val popupMinWidth = host.resources.getDimensionPixelSize(2131165490)
    val popup =
      ListPopupWindow(host).apply {
        setAdapter(adapter)
        anchorView = anchor
        setModal(true)
        inputMethodMode = ListPopupWindow.INPUT_METHOD_NOT_NEEDED
        setBackgroundDrawable(background)
        verticalOffset = popupMarginTop
        width = maxOf(popupMinWidth, anchor.width)
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val activity = host
        val marginPx =
          activity.resources.getDimensionPixelSize(R.dimen.dp_12).toInt()
        val screenWidth = activity.resources.displayMetrics.widthPixels
        val startX = location[0]
        // Keeps the popup between the screen margins. Left of the margin shifts it right by the
        // shortfall; past the right limit shifts it left, e.g. screen 1000, margin 12, startX 900,
        // width 200 gives 988 − 200 − 900 = −112.
        horizontalOffset =
          when {
            startX < marginPx -> ((marginPx - startX).toDouble()).toInt()
            else -> {
              val rightLimit =
                (screenWidth - marginPx).toDouble()
              val endX = (startX + width).toDouble()
              if (endX > rightLimit) ((rightLimit - width - startX).toDouble()).toInt() else 0
            }
          }

        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setOnItemClickListener(
          MultiItemClickListener(this, sources, this@MusicCoverController, 1))
        setOnDismissListener(DismissListener(1, this, this@MusicCoverController))
      }
    // Stored before show so release can dismiss it; on failure it is cleared only if no newer
    // popup has taken its place.
    sourcePopup = popup
    val shown = runCatching { popup.show() }
      .onFailure {
        if (sourcePopup === popup) sourcePopup = null
      }
    // ListPopupWindow creates its list view only on show, so styling comes after the first show
    // and a second show applies it.
    if (shown.isSuccess) {
      popup.listView?.apply {
        divider = null
        dividerHeight = 0
        setSelector(android.R.color.transparent)
        setBackgroundColor(Color.TRANSPARENT)
        isVerticalScrollBarEnabled = false
        val sidePadding = host.resources.getDimensionPixelSize(R.dimen.dp_6).toInt()
        val bottomPadding = host.resources.getDimensionPixelSize(R.dimen.dp_12).toInt()
        setPadding(paddingLeft, sidePadding, paddingRight, bottomPadding)
        setClipToPadding(false)
      }
      runCatching { popup.show() }
    }
  }

  fun refreshEqualizerIcon() {
    val activity = host
    val image = activity.binding.ivKugouEqStatus
    // The icon is lit only when the trial preference is on, the license is active and an equalizer
    // session exists.
    val on = activity.applicationContext.getSharedPreferences("equalizer_trial", 0).getBoolean("enabled", false) && LicenseManager.isActivated(activity) && (EqualizerEngine.primarySession != null || EqualizerEngine.fallbackSession != null)
    ImageViewCompat.setImageTintList(
      image,
      ColorStateList.valueOf(activity.getColor(if (on) R.color.widget_accent else R.color.widget_icon)),
    )
    image.contentDescription =
      activity.getString(if (on) R.string.widget_equalizer_on else R.string.widget_equalizer_off)
  }

  fun updateLyricToggle(enabled: Boolean) {
    val a = host
    if (!a.hasBinding()) return
    val view = a.binding.tvKugouLyricToggle
    val color =
      if (enabled) a.getColor(R.color.widget_accent) else LauncherHelper.getHintTextColor(a)
    val text =
      if (enabled) R.string.widget_desktop_lyric_on else R.string.widget_desktop_lyric_off
    view.setTextColor(color)
    view.contentDescription = a.getString(text)
  }

  fun setControlsClickable(clickable: Boolean) {
    val a = host
    if (!a.hasBinding()) return
    a.binding.vfKugouAlbum.isClickable = clickable
    a.binding.iconFive.isClickable = clickable
    a.binding.albumClickTarget.isClickable = clickable
  }

  fun updateTitleMarquee(enabled: Boolean) {
    if (!host.hasBinding()) return
    val view = host.binding.tvKugouTitle
    if (!enabled) {
      marqueeOn = false
      // Raising the token means a queued start task's id no longer matches.
      marqueeToken++
      view.isSelected = false
      return
    }
    // Even when asked to enable it, the marquee stays off unless the card is running and not
    // suspended.
    if (!running || isSuspended()) {
      marqueeOn = false
      marqueeToken++
      view.isSelected = false
      return
    }
    marqueeOn = true
    val id = ++marqueeToken
    // Deselected first; the start task, tied to this token, handles selection.
    view.isSelected = false
    val start =
      UiActionRunnable(
        id,
        this,
        6)
    // A view that is already laid out starts now; otherwise the start waits for a post so it runs
    // after layout.
    if (view.width > 0) start.run() else view.post(start)
  }

  fun setNavEnabled(enabled: Boolean) {
    // Disabled buttons are dimmed to 38% opacity.
    val alpha = if (enabled) 1f else 0.38f
    host.binding.buttonThree.isEnabled = enabled
    host.binding.buttonTwo.isEnabled = enabled
    host.binding.buttonOne.isEnabled = enabled
    host.binding.buttonThree.alpha = alpha
    host.binding.buttonTwo.alpha = alpha
    host.binding.buttonOne.alpha = alpha
  }

  fun hasSourceApp(): Boolean {
    // Only a third-party source can have a source app; every other source reports false.
    if(source == MusicSource.ThirdParty) {
      return MusicAppResolver.isSourceAppAvailable(host,
        currentTrack?.thirdParty?.packageName)
    }
    return false
  }

  fun showAppPicker() {
    val ctx = host.applicationContext
    val currentPickHost = MusicPickerLauncher.currentHost
    // A picker that is showing is dismissed and then reopened. Otherwise, if
    // dismissMusicPicker(true) returns true, this call stops there.
    if (currentPickHost != null && currentPickHost.isShowing()) {
      LauncherHelper.dismissMusicPicker(false)
    } else if (LauncherHelper.dismissMusicPicker(true)) {
      return
    }
    // The loader task is queued before the throttle check, so it runs even for requests that get
    // dropped.
    MusicAppLoader.executor.execute(MainThreadTask(ctx, 17,))
    // Drops picker requests that arrive within 50 ms of the previous one.
    synchronized(MusicPlaybackState.pickerLock) {
      val now = SystemClock.elapsedRealtime()
      if (now - MusicPlaybackState.lastPickerOpenTime < 50L) return
      MusicPlaybackState.lastPickerOpenTime = now
    }
    Analytics.logEvent(AnalyticsEvent.MusicAppPicker)
    // Held weakly so the picker does not keep this controller alive.
    MusicPickerLauncher.pickerReference = WeakReference(this)
    // Prefers the registered main activity if it is alive, in front and focused, then the host if
    // it is a focused, live HostActivity. With neither, the picker is launched from the
    // application context.
    val target =
      ((LauncherHelper.mainActivityRef?.get() as? MainActivity)
        ?.takeIf { !it.isFinishing && !it.isDestroyed }
        ?.takeIf { it.isInForeground() && it.hasWindowFocus() }
        ?: host
          .takeIf { it is HostActivity && !it.isFinishing && !it.isDestroyed && it.hasWindowFocus() })
    if (target == null) {
      MusicPickerLauncher.launchPicker(ctx)
    } else {
      val switchTask = SwitchTask(target, 28, this,)
      // Runs at once on the main thread; from another thread it jumps to the front of the picker
      // handler's queue.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        switchTask.invoke()
      } else {
        MusicPickerLauncher.mainHandler.postAtFrontOfQueue(PostRunnable(15, switchTask))
      }
    }
  }

  fun stopSpinning(resetRotation: Boolean) {
    spinning = false
    spinPaused = false
    lastFrameTime = 0L
    host.mainHandler.removeCallbacks(spinRunnable)
    // The angle is reset only on request and only while views exist.
    if (resetRotation && host.hasBinding()) host.binding.vfKugouAlbum.rotation = 0f
  }

  fun applyCurrentTrack() {
    // A null hub state leaves the previous track and source in place.
    val info = MusicPlaybackHub.currentState ?: return
    currentTrack = info
    source = info.source
    // Track and source are stored even without views; only the play icon needs them.
    if (!host.hasBinding()) return
    host.binding.buttonTwo.setImageResource(
      if (info.playing) R.drawable.icon_settings
      else R.drawable.icon_music_next
    )
  }

  companion object {
    @JvmField val LOCK = Any()

    @JvmStatic
    fun cropCircle(source: Bitmap, desired: Int): Bitmap {
      // Scales to a desired×desired square and draws an opaque circle; SRC_IN then keeps bitmap
      // pixels only inside that circle.
      val resized = Bitmap.createScaledBitmap(source, desired, desired, true)
      val out = Bitmap.createBitmap(desired, desired, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(out)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
      val radius = desired / 2f
      canvas.drawCircle(radius, radius, radius, paint)
      paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
      canvas.drawBitmap(resized, 0f, 0f, paint)
      // createScaledBitmap can return the source itself when the size already matches, so only a
      // separate copy is recycled and the caller keeps ownership of source.
      if (resized !== source && !resized.isRecycled) resized.recycle()
      return out
    }
  }
}
