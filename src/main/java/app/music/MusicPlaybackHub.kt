/*
 * Keeps one music playback snapshot for the launcher and rebuilds it on a single background
 * thread. Each rebuild draws on the followed third-party media session, the vehicle's desk media
 * API and stored preferences, then posts the result to registered listeners on the main thread.
 * init must run first, because requestUpdate returns early until the initialized flag is set.
 * Per-display activity flags decide which listeners receive snapshots and whether rebuilds and the
 * 50-second timer run at all. Requests made through requestUpdate collapse through atomic flags,
 * so one rebuild is queued at a time, plus one follow-up if more requests arrived while it ran.
 */
package app.music

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider
import app.boot.DeskMediaController
import app.boot.DeskMediaPlaybackSnapshot
import app.boot.DockMusicStore
import app.boot.MusicRole
import app.boot.MusicSource
import app.shell.BootAssistBridge
import app.shell.Fail
import app.shell.Outcome.Granted
import app.shell.Outcome.Skipped
import app.shell.Outcome.Success
import app.shell.Outcome.UnknownCommand
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object MusicPlaybackHub {
  /**
   * Listener callbacks, delayed state saves and the periodic timer are all posted to this
   * main-thread handler.
   */
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single thread runs the submitted rebuilds and desk actions one at a time, in order, off the
   * main thread.
   */
  val executor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "music-playback-hub")
  }

  /**
   * Copy-on-write, so dispatchHeroMedia can iterate on the main thread while other threads add or
   * remove entries.
   */
  internal val listeners = CopyOnWriteArraySet<ListenerEntry>()
  /**
   * True from the moment a rebuild is queued until it finishes; a second request meanwhile only
   * sets updateRequested.
   */
  private val updatePending = AtomicBoolean(false)
  private val updateRequested = AtomicBoolean(false)
  /**
   * Set when any collapsed request wanted a non-debounced rebuild; it decides whether the
   * follow-up request is debounced.
   */
  private val forceNext = AtomicBoolean(false)
  /**
   * The periodic tick asks for a debounced rebuild, which is ignored when no flag in isActive is
   * set.
   */
  private val updateRunnable = Runnable { requestUpdate(false, true) }
  /**
   * Holds the latest delayed save, so a newer settled state cancels an older save that has not yet
   * run.
   */
  private var pendingRunnable: Runnable? = null

  @Volatile var appContext: Context? = null
  @Volatile private var initialized = false

  @Volatile private var phoneActive = false
  @Volatile var radioActive = false
  @Volatile var auxActive = false
  @Volatile private var usbActive = false
  @Volatile private var bluetoothActive = false

  /**
   * Null until the first rebuild finishes; the JvmName keeps its getter from clashing with
   * getCurrentState.
   */
  @get:JvmName("currentStateValue") @Volatile var currentState: MusicPlaybackSnapshot? = null
  /**
   * Wall-clock time and count of local ADB grant probes, used by tryGrantLocalAdb to throttle
   * them.
   */
  @Volatile private var lastAdbTime = 0L
  @Volatile private var adbAttempts = 0
  /**
   * The last desk snapshot read live and its elapsedRealtime stamp; debounced rebuilds reuse it
   * for up to 2.5 s.
   */
  @Volatile var lastDeskState: DeskMediaPlaybackSnapshot? = null
  @Volatile var lastDeskTime = 0L
  @Volatile var sessionHelper: DeskMediaController? = null

  private val coreListener = PlaybackEventListener()
  private val kuwoStatusReceiver = MultiEventReceiver(0)

  fun init(context: Context) {
    // Only the application context is kept, so the hub never holds an activity.
    val app = context.applicationContext
    if (initialized) {
      return
    }
    // Double-checked with the volatile flag, so concurrent first calls set up the receiver and
    // listener only once; later calls only request an update.
    synchronized(this) {
      if (initialized) {
        return
      }
      appContext = app
      sessionHelper = DeskMediaController(app)
      CoreNotificationHub.addListener(coreListener)
      AppLabelFormatter.prepare(app)
      // The Kuwo car player announces its track and play state by broadcast, not by media session.
      runCatching {
        // A failed registration is swallowed, and init goes on without this receiver.
        androidx.core.content.ContextCompat.registerReceiver(
          app,
          kuwoStatusReceiver,
          android.content.IntentFilter("cn.kuwo.kwmusicauto.action.PLAYER_STATUS"),
          androidx.core.content.ContextCompat.RECEIVER_EXPORTED,
        )
      }

      // A pinned package restores the stored selection; a blank pin still refreshes storedTime.
      val pinnedPackage = MusicPlaybackState.getPinnedPackage(app)
      if (pinnedPackage != null) {
        synchronized(AppLabelFormatter.lock) {
          if (!pinnedPackage.isBlank()) {
            AppLabelFormatter.storedPackage = pinnedPackage
          }
          AppLabelFormatter.storedTime = SystemClock.elapsedRealtime()
        }
      }
      // Set last, so requestUpdate, which checks this flag, never runs before the context and
      // helper are assigned.
      initialized = true
      Log.d("MusicPlaybackHub", "started")
    }
    // Outside the lock; this first rebuild only happens if some activity flag is already set.
    requestUpdate(false, false)
  }

  /**
   * The new listener gets the current snapshot at once if its target is active; with no snapshot
   * yet, one is built first.
   */
  fun addListener(listener: MusicListener, target: DisplayTarget) {
    listeners.add(ListenerEntry(listener, target))
    val state = currentState
    if (state != null) {
      if (isSourceActive(target)) {
        // Posted, so even this first delivery happens on the main thread.
        mainHandler.post { listener.onStateChanged(state) }
      }
      return
    }
    // runOnExecutor builds a snapshot on the hub thread, then runs this check on the main thread.
    runOnExecutor {
      val latest = currentState
      if (latest != null && isSourceActive(target)) {
        listener.onStateChanged(latest)
      }
    }
  }

  fun removeListener(listener: MusicListener) {
    // Compares by identity and drops every entry for this listener, whatever its target.
    listeners.removeIf { it.listener === listener }
  }

  /** Plain callbacks (no snapshot wanted) are wrapped once, so the same callback can be removed. */
  private val callbackListeners = java.util.concurrent.ConcurrentHashMap<() -> Unit, MusicListener>()

  fun addListener(callback: () -> Unit, target: DisplayTarget) {
    // Keyed by the lambda instance, so only the same function object maps back to the same wrapper
    // for removal.
    val listener = callbackListeners.getOrPut(callback) {
      object : MusicListener {
        override fun onSnapshot(snapshot: MusicPlaybackSnapshot) = callback()
      }
    }
    addListener(listener, target)
  }

  fun removeListener(callback: () -> Unit) {
    callbackListeners.remove(callback)?.let { removeListener(it) }
  }

  /**
   * A repeated value is ignored; turning it on shows the existing snapshot right away, then asks
   * for a fresh rebuild.
   */
  fun setPhoneActive(active: Boolean) {
    if (phoneActive == active) {
      return
    }
    phoneActive = active
    rescheduleUpdate()
    if (active) {
      // 切到电话链路：旧的 desk 喇叭快照已不具时效，置零强制真探
      lastDeskTime = 0L
      val state = currentState
      if (state != null) {
        // Delivers the snapshot already held, so the desktop has content before the new rebuild
        // lands.
        mainHandler.post { dispatchHeroMedia(state) }
      }
      refresh()
    }
  }

  @JvmName("changeRadioActive")
  fun setRadioActive(active: Boolean) {
    // Changes bluetoothActive, which counts toward isActive and so the timer, but gates no display
    // target.
    if (bluetoothActive == active) return
    bluetoothActive = active
    rescheduleUpdate()
    if (active) refresh()
  }

  @JvmName("changeAuxActive")
  fun setAuxActive(active: Boolean) {
    // Changes radioActive, which gates NavBar listeners together with DockMusicStore.isEnabled.
    if (radioActive == active) return
    radioActive = active
    rescheduleUpdate()
    if (active) refresh()
  }

  /**
   * The delay depends on the source: 200 ms for vehicle media, 80 ms for third party.
   */
  fun scheduleSourceRefresh(source: MusicSource) {
    val delayMs = when (source) {
      MusicSource.VehicleMedia -> 200L
      MusicSource.ThirdParty -> 80L
    }
    // allowWhenInactive=true runs even with every flag off, forces a non-debounced rebuild and
    // lets rebuildState probe for local ADB.
    mainHandler.postDelayed({ requestUpdate(true, false) }, delayMs)
  }

  /** The nav-bar spectrum follows the playing state while it shows. */
  @Volatile var spectrumMonitoring = false

  /** The latest snapshot, as the listeners saw it. */
  val current: MusicPlaybackSnapshot? get() = currentState

  fun getCurrentState(): MusicPlaybackSnapshot? = currentState

  /**
   * Same as isSourceActive.
   */
  fun isCurrent(target: DisplayTarget): Boolean = isSourceActive(target)

  fun isAudienceActive(target: DisplayTarget): Boolean = isSourceActive(target)

  /** Plans the next periodic rebuild after a dispatch. */
  fun rescheduleProgressDispatch() = rescheduleUpdate()

  fun initialize(context: Context) = init(context)

  fun scheduleRefresh(source: MusicSource) = scheduleSourceRefresh(source)

  fun refreshState(allowWhenInactive: Boolean, allowDebounce: Boolean) = requestUpdate(allowWhenInactive, allowDebounce)

  /** Starts or stops the periodic refresh once the spectrum's monitoring changed. */
  fun applyMonitoring() {
    rescheduleUpdate()
    if (spectrumMonitoring) requestUpdate(false, false)
  }

  /** Hands the latest snapshot to the active listeners again. */
  fun publishState() {
    // With no snapshot yet, refresh builds one instead of dispatching.
    val state = currentState ?: return refresh()
    mainHandler.post { dispatchHeroMedia(state) }
  }

  /**
   * The live atomics are exposed, so changing them from outside alters how requests collapse.
   */
  fun getUpdatePending(): AtomicBoolean = updatePending

  fun getForceNext(): AtomicBoolean = forceNext

  fun getUpdateRequested(): AtomicBoolean = updateRequested

  /**
   * Maps each display target to the flag that must be set before its listeners receive snapshots.
   */
  private fun isSourceActive(target: DisplayTarget): Boolean {
    return when (target) {
      DisplayTarget.Desktop -> phoneActive
      DisplayTarget.NavBar -> radioActive && DockMusicStore.isEnabled()
      DisplayTarget.StatusBar -> auxActive
      DisplayTarget.Spectrum -> spectrumMonitoring
    }
  }

  /**
   * Any set flag keeps rebuilds going; with all flags clear, requestUpdate runs only when
   * allowWhenInactive is true.
   */
  private fun isActive(): Boolean {
    return phoneActive || radioActive || auxActive || usbActive || bluetoothActive || spectrumMonitoring
  }

  fun rescheduleUpdate() {
    // Removing first keeps a single timer pending however often this is called; the tick does not
    // repost itself from here.
    mainHandler.removeCallbacks(updateRunnable)
    if (isActive()) {
      mainHandler.postDelayed(updateRunnable, 50_000L)
    }
  }

  /**
   * With a snapshot, this forces a rebuild; without one, the empty action only makes runOnExecutor
   * build the first snapshot.
   */
  fun refresh() {
    if (currentState != null) {
      requestUpdate(false, false)
      return
    }
    runOnExecutor { }
  }

  fun enqueue(context: Context, action: (Context, DeskMediaController) -> Unit) {
    init(context)
    val app = context.applicationContext
    // init normally sets sessionHelper already; the lazy creation covers a null helper anyway.
    val helper = sessionHelper ?: DeskMediaController(app).also { sessionHelper = it }
    executor.execute { action(app, helper) }
  }

  /**
   * The action receives onDone and decides itself when, or whether, to call it.
   */
  fun enqueueWithCallback(
    context: Context,
    onDone: () -> Unit,
    action: (Context, DeskMediaController, () -> Unit) -> Unit,
  ) {
    init(context)
    val app = context.applicationContext
    val helper = sessionHelper ?: DeskMediaController(app).also { sessionHelper = it }
    executor.execute { action(app, helper, onDone) }
  }

  fun enqueueDesk(context: Context, action: (DeskMediaController) -> Unit) {
    init(context)
    val app = context.applicationContext
    val helper = sessionHelper ?: DeskMediaController(app).also { sessionHelper = it }
    executor.execute { action(helper) }
  }

  /**
   * Opens the vehicle's media screen on the hub thread and hands the result code to [callback] on
   * the main thread (-2147482648 when the call failed).
   */
  fun enqueueLoad(context: Context, callback: (Int) -> Any?) {
    // A failed readInt yields the default code, and the callback always runs on the main thread.
    enqueueDesk(context) { helper ->
      val openUi = runCatching { helper.readInt("multimediaOpenUi") }.getOrDefault(-2147482648)
      mainHandler.post { callback(openUi) }
    }
  }

  /**
   * The action always runs on the main thread; a rebuild comes first only when the context is set
   * and no snapshot exists.
   */
  private fun runOnExecutor(action: () -> Unit) {
    val app = appContext
    if (app == null) {
      mainHandler.post { action() }
      return
    }
    if (currentState != null) {
      mainHandler.post { action() }
      return
    }
    try {
      executor.execute {
        // A failed rebuild is swallowed, so the action still runs.
        runCatching { rebuildState(false, false) }
        mainHandler.post { action() }
      }
    } catch (_: Throwable) {
      mainHandler.post { action() }
    }
  }

  /**
   * Example: caller A requests and queues a task. Caller B requests before that task starts, which
   * sets updateRequested and forceNext and returns. The task then clears both flags, so B is
   * served by A's run, with A's arguments.
   */
  fun requestUpdate(allowWhenInactive: Boolean, allowDebounce: Boolean) {
    if (!initialized) {
      return
    }
    if (!isActive() && !allowWhenInactive) {
      return
    }
    if (!allowDebounce || allowWhenInactive) {
      forceNext.set(true)
    }
    // Only the caller that flips false to true queues a task; others only record that another pass
    // is wanted.
    if (!updatePending.compareAndSet(false, true)) {
      updateRequested.set(true)
      return
    }
    try {
      executor.execute {
        // Cleared before the rebuild, so only requests arriving during it cause a follow-up.
        forceNext.set(false)
        updateRequested.set(false)
        try {
          rebuildState(allowWhenInactive, allowDebounce)
        } finally {
          updatePending.set(false)
          // The follow-up passes allowWhenInactive=false, so it is dropped if every flag has been
          // cleared meanwhile.
          if (updateRequested.get()) {
            requestUpdate(false, !forceNext.get())
          }
        }
      }
    } catch (_: Throwable) {
      updatePending.set(false)
      if (updateRequested.get()) {
        requestUpdate(false, !forceNext.get())
      }
    }
  }

  /**
   * Reads third-party and desk state, picks a source, computes playing, ready, cover, title and
   * app label, merges with the saved state when unsettled, then stores and dispatches the result.
   */
  fun rebuildState(allowWhenInactive: Boolean, allowDebounce: Boolean) {
    var vehiclePlaying = false
    // Before init, either field may be null, and the rebuild quietly does nothing.
    val context = appContext ?: return
    val helper = sessionHelper ?: return

    val playbackAllowed = AppLabelFormatter.isPlaybackAllowed(context)
    // Only debounced requests made while active count as stable; these skip selection checks and
    // may reuse the cached desk state.
    val stablePlayback = allowDebounce && !allowWhenInactive
    if (playbackAllowed) {
      // The latch records when permission was first seen and resets to zero as soon as it is lost.
      if (!AppLabelFormatter.playbackAllowedLatched) {
        AppLabelFormatter.playbackAllowedLatched = true
        AppLabelFormatter.playbackAllowedSince = SystemClock.elapsedRealtime()
      }
    } else {
      AppLabelFormatter.playbackAllowedLatched = false
      AppLabelFormatter.playbackAllowedSince = 0L
    }
    if (!stablePlayback) {
      MusicAppResolver.validateSelection(context)
    }
    if (playbackAllowed) {
      if (!stablePlayback) {
        try {
          AppLabelFormatter.validateSelection(context)
        } catch (_: Throwable) {
        }
      }
      val watchContext = context.applicationContext
      ThirdPartySessionWatch.appContext = watchContext
      // Under the store lock, a pending playing value older than 4 s becomes playing if none is
      // set, then the current package is read.
      val storeKey = synchronized(MusicPlaybackState.lock) {
        val pending = MusicPlaybackState.pendingPlaying
        if (pending != null &&
          SystemClock.elapsedRealtime() - MusicPlaybackState.pendingSince > 4_000L
        ) {
          MusicPlaybackState.pendingPlaying = null
          MusicPlaybackState.pendingSince = 0L
          if (MusicPlaybackState.playing == null) {
            MusicPlaybackState.playing = pending
          }
        }
        MusicPlaybackState.currentPackage
      }
      val useFallback = storeKey == null || storeKey.isBlank()
      // Without a current package, an active session is preferred unless the stored selection has
      // a media session of its own.
      val preferActive = if (useFallback) {
        val storedKey = AppLabelFormatter.readSelectedPackage(watchContext)
        !(storedKey != null && AppLabelFormatter.hasMediaSession(watchContext, storedKey))
      } else {
        true
      }
      val session = AppLabelFormatter.selectController(watchContext, preferActive)
      synchronized(ThirdPartySessionWatch.lock) {
        val attached = ThirdPartySessionWatch.controller
        // Token and package must both match; two nulls count as the same, so nothing changes when
        // nothing is followed.
        val sameSession = attached?.sessionToken == session?.sessionToken &&
          ThirdPartySessionWatch.controller?.packageName == session?.packageName
        if (!sameSession) {
          val previousController = ThirdPartySessionWatch.controller
          val previousCallback = ThirdPartySessionWatch.callback
          if (previousController != null && previousCallback != null) {
            try {
              // Unregister failures are ignored, so a dead controller cannot stop the switch to
              // the new session.
              previousController.unregisterCallback(previousCallback)
            } catch (_: Throwable) {
            }
          }
          ThirdPartySessionWatch.controller = null
          ThirdPartySessionWatch.callback = null
          if (session != null) {
            ThirdPartySessionWatch.controller = session
            val callback = ThirdPartySessionWatch.sessionCallback
            ThirdPartySessionWatch.callback = callback
            session.registerCallback(callback, ThirdPartySessionWatch.handler)
            Log.d("ThirdPartySessionWatch", "attached pkg=" + session.packageName)
          }
        }
      }
      // The followed session's track and play state become the third-party state read below; a
      // paused session of another app does not take over the current one.
      val current = MusicPlaybackState.currentPackage
      val playback = session?.playbackState
      // A session is read when no package is current, when it is the current package, or when it
      // is actually playing.
      if (session != null && (current.isNullOrBlank() || current == session.packageName ||
          playback?.state == android.media.session.PlaybackState.STATE_PLAYING)
      ) {
        val metadata = session.metadata
        // -1 stands for a position when the session reports no playback state.
        val position = playback?.position ?: -1L
        MusicPlaybackState.updateState(
          metadata?.getString(android.media.MediaMetadata.METADATA_KEY_TITLE),
          metadata?.getString(android.media.MediaMetadata.METADATA_KEY_ARTIST),
          session.packageName,
          session.sessionToken,
          AlbumArtLoader.loadAlbumArt(context, metadata),
          playback?.let { it.state == android.media.session.PlaybackState.STATE_PLAYING },
          false,
          metadata?.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM),
          MusicPlaybackState.normalizeDuration(metadata, position),
          position,
        )
      }
    } else {
      // Without playback permission, any followed session is detached and forgotten.
      synchronized(ThirdPartySessionWatch.lock) {
        val previousController = ThirdPartySessionWatch.controller
        val previousCallback = ThirdPartySessionWatch.callback
        if (previousController != null && previousCallback != null) {
          try {
            previousController.unregisterCallback(previousCallback)
          } catch (_: Throwable) {
          }
        }
        ThirdPartySessionWatch.controller = null
        ThirdPartySessionWatch.callback = null
      }
    }

    if (allowWhenInactive) {
      // Local ADB is probed only for requests made with allowWhenInactive.
      tryGrantLocalAdb(context)
    }

    var state = MusicPlaybackState.snapshot()
    val selected = AppLabelFormatter.readSelectedPackage(context)
    // If the selection and the stored package differ and are not the same family, the store is
    // reset to the selection.
    if (selected != null && state.packageName != selected) {
      val statePackage = state.packageName
      if (statePackage == null || !AppLabelFormatter.isSamePackageFamily(context, selected, statePackage)) {
        val pkg = selected.trim()
        if (pkg.isNotEmpty()) {
          synchronized(MusicPlaybackState.lock) {
            MusicPlaybackState.resetForPackage(pkg)
            MusicPlaybackState.currentPackage = pkg
          }
        }

        val last = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
          .getString("music_last_package", null)
          ?.trim()
          ?.takeIf { it.isNotEmpty() }
        // The fallback launch happens only when the last used package exists, differs from the
        // selection and is neither of the two listed keys.
        if (last != null && !last.isBlank() && last != selected) {
          val fallback = last.trim()
          if (fallback != "__vehicle_multimedia__" && fallback != "com.fenvevia.mediacenter") {
            AppLabelFormatter.launchMusicFallback(context)
          }
        }
      }
    }

    // Taken again after a possible reset; the package is forced to the selection even when the
    // family check kept the old state.
    state = MusicPlaybackState.snapshot()
    if (selected != null && state.packageName != selected) {
      state = state.copy(packageName = selected)
    }
    val customResumeUsable = AppLabelFormatter.isBuiltinPlayer(context, state.packageName) &&
      MusicAppResolver.isMusicPackage(context, "__builtin_local_music__") &&
      state.isPlaying == true

    // The built-in player playing counts as usable; without permission nothing else does; a failed
    // inspectConnection counts as false.
    val thirdUsable = if (customResumeUsable) {
      true
    } else if (!playbackAllowed) {
      false
    } else {
      runCatching { AppLabelFormatter.inspectConnection(context) }.getOrDefault(false)
    }
    if (thirdUsable) {
      MediaControlGate.pendingDesk.set(null)
    }
    // A lastDeskTime of 0, as set by setPhoneActive, makes the cache stale so the next rebuild
    // reads live.
    val deskFresh = SystemClock.elapsedRealtime() - lastDeskTime <= 2_500L
    val track: DeskMediaPlaybackSnapshot
    // With a fresh cache and third party usable, vehiclePlaying stays false; canUseDeskMedia would
    // return false anyway.
    if (stablePlayback && thirdUsable && deskFresh && lastDeskState != null) {
      track = MediaControlGate.resolveMusicTrack(context, lastDeskState!!)
    } else if (stablePlayback && deskFresh && lastDeskState != null) {
      track = MediaControlGate.resolveMusicTrack(context, lastDeskState!!)
      vehiclePlaying = canUseDeskMedia(context, track, thirdUsable, helper)
    } else {
      // A live read; on failure, metadata from the current media session can stand in for it.
      var resolved = MediaControlGate.resolveMusicTrack(context, helper.readSnapshot())
      if (!resolved.ok) {
        if (Log.isLoggable("DeskMedia", Log.DEBUG)) {
          Log.d("DeskMedia", "vehicle OpenAPI fail: " + resolved.errorMessage + "; try media session")
        }
        // 车机 OpenAPI 失败时退回当前媒体会话的元数据
        var sessionFallback: DeskMediaPlaybackSnapshot? = null
        val controller = MediaControlGate.findSessionController(context)
        if (controller != null) {
          val meta = MediaControlGate.readMetadata(controller)
          val pkg = controller.packageName.lowercase()
          // Example: a package containing "bluetooth" or "a2dp" gets type 16, any other package
          // gets 8.
          val mediaType = if (!pkg.contains("bluetooth") && !pkg.contains("a2dp")) 8 else 16
          val title = meta?.title
          val noTitle = title == null || title.isBlank()
          if (Log.isLoggable("DeskMedia", Log.DEBUG)) {
            Log.d(
              "DeskMedia",
              "session fallback pkg=${controller.packageName} title=$title artist=${meta?.artist}" +
                " noTitle=$noTitle",
            )
          }
          sessionFallback = DeskMediaPlaybackSnapshot(
            true, null, mediaType, noTitle, title, meta?.artist, meta?.album,
          )
        }
        // Without a session controller, the failed result is kept as it is.
        if (sessionFallback != null) {
          resolved = sessionFallback
        }
      }
      vehiclePlaying = canUseDeskMedia(context, resolved, thirdUsable, helper)
      // Only live reads refresh the cache, so the cached path never extends its own 2.5 s window.
      lastDeskState = resolved
      lastDeskTime = SystemClock.elapsedRealtime()
      track = resolved
    }

    // Taken from the previous snapshot, else from preferences; an unknown saved name becomes null
    // through runCatching.
    val storedSource = currentState?.source ?: run {
      val name = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        .getString("music_last_source", null)
      if (name == null) null else runCatching { MusicSource.valueOf(name) }.getOrNull()
    }
    val stateMeta = CoverMeta(state.title, state.artist, MusicPlaybackState.album, state.packageName, state.isPlaying)
    val source = MusicRole.resolveMusicSource(track, playbackAllowed, stateMeta, context, vehiclePlaying, storedSource)
    if (source == MusicSource.ThirdParty) {
      MediaControlGate.pendingDesk.set(null)
    }
    if (Log.isLoggable("DeskMedia", Log.DEBUG)) {
      Log.d(
        "DeskMedia",
        "rebuild src=$source deskOk=${track.ok} file=${track.fileName} " +
          "vPlay=$vehiclePlaying tpPlay=$thirdUsable",
      )
    }
    // Vehicle media plays per the desk check; third party per thirdUsable.
    val playing = when (source) {
      MusicSource.VehicleMedia -> vehiclePlaying
      MusicSource.ThirdParty -> thirdUsable
    }
    // Vehicle media is ready when the desk is available and either the read succeeded or a session
    // controller exists.
    val vehicleReady = when (source) {
      MusicSource.VehicleMedia ->
        MusicAppResolver.isDeskAvailable(context) &&
          (track.ok || MediaControlGate.findSessionController(context) != null)
      MusicSource.ThirdParty -> {
        val currentPackage = synchronized(MusicPlaybackState.lock) {
          val pending = MusicPlaybackState.pendingPlaying
          if (pending != null &&
            SystemClock.elapsedRealtime() - MusicPlaybackState.pendingSince > 4_000L
          ) {
            MusicPlaybackState.pendingPlaying = null
            MusicPlaybackState.pendingSince = 0L
            if (MusicPlaybackState.playing == null) {
              MusicPlaybackState.playing = pending
            }
          }
          MusicPlaybackState.currentPackage
        }
        if (MusicAppResolver.isPackageReady(context, currentPackage)) {
          true
        } else if (!playbackAllowed) {
          false
        } else {
          runCatching { AppLabelFormatter.isRemoteTransportReady(context) }.getOrDefault(false)
        }
      }
    }
    // The previous cover is reused only for vehicle media with the same file name and artist.
    val cover = MusicRole.resolveCoverPriority(source, track, context)
      ?: currentState?.takeIf {
        it.source == source &&
          source == MusicSource.VehicleMedia &&
          it.track.fileName == track.fileName &&
          it.track.artist == track.artist
      }?.cover
    val vehicleTitle = MusicRole.getMediaTitle(source, track, stateMeta, playbackAllowed, context)
    // Only third-party snapshots get an app label, taken from the selection first and the stored
    // package second.
    val appLabel = if (source == MusicSource.ThirdParty) {
      AppLabelFormatter.resolveAppLabel(
        context,
        selected ?: state.packageName,
      )
    } else {
      null
    }
    var nextState = MusicPlaybackSnapshot(
      source,
      playbackAllowed,
      playing,
      vehicleReady,
      cover,
      vehicleTitle,
      track,
      state,
      appLabel,
    )

    // Settled states are saved 1.5 s later, cancelling any earlier pending save; unsettled ones
    // borrow from the last saved state.
    if (AppLabelFormatter.isStateSettled(nextState)) {
      val to = appContext
      if (to != null) {
        val action = pendingRunnable
        if (action != null) {
          mainHandler.removeCallbacks(action)
        }
        val settledState = nextState
        val saver = Runnable { AppLabelFormatter.saveLastState(to, settledState) }
        pendingRunnable = saver
        mainHandler.postDelayed(saver, 1_500)
      }
    } else {
      val previous = AppLabelFormatter.readLastState(context)
      if (previous != null) {
        val previousSource = previous.source
        if (previousSource != source) {
          if (!AppLabelFormatter.isStateSettled(nextState)) {
            nextState = AppLabelFormatter.mergeStates(context, previous, nextState)
          }
        } else if (previousSource == MusicSource.ThirdParty) {
          // 仅在包名一致或新状态尚无包名时沿用上一次的状态
          val previousPackage = previous.state.packageName?.trim() ?: ""
          val nextPackage = state.packageName?.trim() ?: ""
          // Example: previous "a" with next "" merges; "a" with "a" merges; "" with "b" or "a"
          // with "b" does not.
          if ((nextPackage.isEmpty() || previousPackage.isEmpty() || nextPackage == previousPackage) &&
            (nextPackage.isEmpty() || previousPackage.isNotEmpty())
          ) {
            nextState = AppLabelFormatter.mergeStates(context, previous, nextState)
          }
        } else {
          nextState = AppLabelFormatter.mergeStates(context, previous, nextState)
        }
      }
    }

    // Stored before posting, so addListener and publishState see this snapshot even before
    // dispatch runs.
    currentState = nextState
    val published = nextState
    mainHandler.post { dispatchHeroMedia(published) }
  }

  /**
   * Probes at most four times, each at least 60 s apart by wall clock; the count resets only once
   * permission is held.
   */
  private fun tryGrantLocalAdb(context: Context) {
    if (AppLabelFormatter.isPlaybackAllowed(context)) {
      adbAttempts = 0
      return
    }
    if (adbAttempts >= 4) return
    val now = System.currentTimeMillis()
    if (now - lastAdbTime < 60_000L) return
    val needAdb = when (val outcome = BootAssistBridge.probe(context, false, false)) {
      Granted, Success -> false
      // A skipped probe returns before the attempt is counted or timed.
      Skipped -> return
      is Fail, UnknownCommand -> BootAssistBridge.needsAdbFallback(outcome)
    }
    lastAdbTime = now
    adbAttempts++
    if (needAdb && context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("local_adb_authorized", false)) {
      AdbExecutor.execute(
        context.filesDir,
        AdbKeyProvider.get(),
        listOf(AppLabelFormatter.adbGrantCommand(context) + " 2>&1"),
        0L,
      )
    }
  }

  /**
   * Runs on the main thread and checks each entry's audience at delivery time, not when the
   * snapshot was built.
   */
  private fun dispatchHeroMedia(state: MusicPlaybackSnapshot) {
    for (entry in listeners) {
      if (!isSourceActive(entry.audience)) continue
      entry.listener.onStateChanged(state)
    }
  }

  private fun canUseDeskMedia(
    context: Context,
    snapshot: DeskMediaPlaybackSnapshot,
    thirdPartyPlaying: Boolean,
    controller: DeskMediaController?,
  ): Boolean {
    // Third-party playback always wins. The vehicle is treated as playing only for a snapshot
    // that carries media info with a file name and a type outside the listed ones.
    if (thirdPartyPlaying) return false
    if (snapshot.ok && !snapshot.mediaInfoWasNull) {
      val fileName = snapshot.fileName
      if (fileName != null && !fileName.isBlank()) {
        val type = snapshot.mediaType
        // 这些媒体类型不参与车机播放探测
        if (type != 3 && type != 4 && type != 5 && type != 9 && type != 11 && type != 13 && type != 15) {
          if (controller != null) {
            // A failed isPlaying call is recorded as not playing before the gate is read back.
            MediaControlGate.setVehiclePlaying(runCatching { controller.isPlaying() }.getOrDefault(false))
          }
          return MediaControlGate.isVehiclePlaying(context)
        }
      }
    }
    // Every other path records the vehicle as not playing.
    MediaControlGate.setVehiclePlaying(false)
    return false
  }
}
