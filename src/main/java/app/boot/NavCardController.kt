/*
 * Drives the nav-bar music card: its title, icon, background and the previous and next buttons.
 * The constructor looks up the views, sets up a never-ending marquee title and wires clicks to
 * MusicControlClickListener with codes 0, 1 and 2. registerReceiver hands the card to
 * MusicPlaybackHub's loader. While marqueeRunning is true, refreshPlayback either passes playback
 * state to the hub or resets the card to its idle look. updateMarquee and setTitle turn title
 * scrolling on only while isPlaying() holds. Colours follow the theme and go through HaloStyler
 * for outline and halo.
 */
package app.boot

import androidx.core.widget.ImageViewCompat
import com.fenvevia.qiangu.launcher.R
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.locale.resolve
import app.localmusic.LocalMusicLauncher
import app.music.MusicAppResolver
import app.music.MusicPlaybackHub
import app.music.MusicPlaybackSnapshot
import app.music.SnapshotDispatchTask
import app.tasks.ui.UiActionRunnable
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import com.google.android.material.card.MaterialCardView
import launcher.callback.MultiCallback

class NavCardController(
    val context: Context,
    navView: View
) {
    val appContext = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    val card = navView.findViewById<MaterialCardView>(R.id.card)
    val icon = navView.findViewById<ImageView>(R.id.top_image)
    val titleView = navView.findViewById<TextView>(R.id.title)
    val prevButton = navView.findViewById<ImageButton>(R.id.btn_prev)
    val nextButton = navView.findViewById<ImageButton>(R.id.btn_next)
    // The nav-bar overlay's names: the card takes the clicks, else the icon.
    val cardContainer: View? get() = card
    val cardRoot: View get() = icon
    val previousButton: ImageButton get() = prevButton

    /**
     * Read and written from more than one thread, so marked volatile, as are the flags below.
     */
    @Volatile var source: MusicSource = MusicSource.ThirdParty
    @Volatile var title: String = ""
    var titleSelected = false
    var marqueeGeneration = 0

    /** The posted marquee start's name for [marqueeGeneration] and [titleSelected]. */
    val marqueeToken: Int get() = marqueeGeneration
    var marqueeActive: Boolean
        get() = titleSelected
        set(value) { titleSelected = value }

    /** The title may scroll: the card plays. */
    fun canMarquee(): Boolean = isPlaying()
    @Volatile var pendingIconRes: Int? = null
    @Volatile var loading = false
    @Volatile var hasMedia = false
    @Volatile var mediaState: MusicPlaybackSnapshot? = null
    @Volatile var marqueeRunning = false

    /** The card follows the playing track (between register and unregister). */
    val listening: Boolean get() = marqueeRunning

    /** The main-thread handler the card's updates run on. */
    val handler: Handler get() = mainHandler

    @Volatile var enabled = true

    /**
     * A single listener instance is created per controller, so unregisterReceiver removes the same
     * object that was registered.
     */
    val listener = AvailabilityListener(this)

    /**
     * A single callback instance is created per controller, so unregisterReceiver can remove it
     * from the hub.
     */
    val receiver = MultiCallback(this)

    init {
        // findViewById may return null for the card, and then the icon takes the clicks.
        val clickView = card ?: icon
        clickView.isClickable = true
        clickView.isFocusable = true
        clickView.setOnClickListener(MusicControlClickListener(this, 0))
        titleView.isSingleLine = true
        titleView.ellipsize = TextUtils.TruncateAt.MARQUEE
        // A limit of -1 makes the marquee repeat without end. Horizontal scrolling on the next
        // line is needed for the text to scroll at all.
        titleView.marqueeRepeatLimit = -1
        titleView.setHorizontallyScrolling(true)
        prevButton.setOnClickListener(MusicControlClickListener(this, 1))
        nextButton.setOnClickListener(MusicControlClickListener(this, 2))
        refreshBackground()
    }

    /**
     * When active, the background is light grey under the dark theme and dark grey otherwise. When
     * inactive, it is 0, which is fully transparent.
     */
    fun setCardActive(active: Boolean) {
        card?.setCardBackgroundColor(
            if (active) {
                if (context.isDarkTheme) 0xFFE8E8E8.toInt() else 0xFF3A3A3E.toInt()
            } else {
                0
            }
        )
    }

    fun refreshPlayback() {
        val context = context
        if (!marqueeRunning) return
        // When music is available, the hub is marked aux-active. If radio is active, the cached
        // snapshot is posted, or an update is requested when there is none yet.
        if (MusicAvailability.isAvailable()) {
            MusicPlaybackHub.setAuxActive(true)
            if (MusicPlaybackHub.radioActive && MusicAvailability.isAvailable()) {
                val state = MusicPlaybackHub.currentState
                if (state == null) {
                    MusicPlaybackHub.requestUpdate(false, false)
                } else {
                    MusicPlaybackHub.mainHandler.post(SnapshotDispatchTask(state, 3))
                }
            }
            return
        }

        // When music is unavailable, the card is reset to its idle state. Media state is cleared,
        // the default title and icon are shown, the background is transparent, and both buttons
        // are disabled and dimmed to 55% alpha.
        MusicPlaybackHub.setAuxActive(false)
        mediaState = null
        title = context.resolve().getString(R.string.nav_music_title)
        pendingIconRes = null
        loading = false
        hasMedia = false
        titleView.setText(title)
        updateMarquee(false)
        icon.setImageResource(0x7f08014a)
        setCardActive(false)
        prevButton.isEnabled = false
        nextButton.isEnabled = false
        prevButton.alpha = 0.55f
        nextButton.alpha = 0.55f
        // The tag records the same resource id that is set as the button's image on the next line.
        prevButton.setTag(0x7f080169)
        prevButton.setImageResource(0x7f080169)
        refreshColor(this)
    }

    /**
     * Order matters: applyHalo runs after the tint is set because, with the halo on, it clears the
     * view tint and moves the colour into the HaloDrawable.
     */
    fun tintButtons(color: Int) {
        val tint = ColorStateList.valueOf(color)
        listOf(prevButton, nextButton).forEach { button ->
            ImageViewCompat.setImageTintList(button, tint)
            ImageViewCompat.setImageTintMode(button, PorterDuff.Mode.SRC_IN)
            HaloStyler.applyHalo(button, color, true)
        }
    }

    fun setTitle(text: CharSequence) {
        val next = text.toString()
        val playing = isPlaying()
        // Nothing is done when the text and the marquee state already match. The single-line and
        // marquee settings are applied again only when the text actually changes.
        if (titleView.text?.toString() == next && titleSelected == playing) return
        if (titleView.text?.toString() != next) {
            titleView.text = text
            titleView.isSingleLine = true
            titleView.ellipsize = TextUtils.TruncateAt.MARQUEE
            titleView.marqueeRepeatLimit = -1
            titleView.setHorizontallyScrolling(true)
        }
        updateMarquee(playing)
    }

    /**
     * Registration goes through the hub's load queue with a DoorState, rather than being done
     * directly here.
     */
    fun registerReceiver() {
        MusicPlaybackHub.enqueueLoad(appContext, DoorState(1, this))
    }

    fun unregisterReceiver() {
        // This does nothing unless the card is currently following playback. Setting enabled to
        // false also makes isPlaying() false from now on.
        if (!marqueeRunning) return
        marqueeRunning = false
        MusicAvailability.unregister(listener)
        MusicPlaybackHub.setAuxActive(false)
        MusicPlaybackHub.removeListener(receiver)
        enabled = false
        updateMarquee(false)
    }

    /**
     * The text colour is 0xFF222222 under the dark theme and white otherwise. The card background
     * counts as active only when the current media state has a cover.
     */
    fun refreshBackground() {
        val color = if (context.isDarkTheme) {
            0xFF222222.toInt()
        } else {
            0xFFFFFFFF.toInt()
        }
        titleView.setTextColor(color)
        HaloStyler.applyOutline(titleView, color)
        setCardActive(mediaState?.cover != null)
        tintButtons(color)
    }

    /**
     * Every call increments marqueeGeneration, including calls that stop scrolling. A start passes
     * the new value to a UiActionRunnable. That runnable runs at once if the title has been laid
     * out (width > 0), otherwise it is posted until layout. The title is deselected first in both
     * cases.
     */
    fun updateMarquee(active: Boolean) {
        if (!active || !isPlaying()) {
            titleSelected = false
            marqueeGeneration++
            titleView.isSelected = false
            return
        }
        titleSelected = true
        val generation = ++marqueeGeneration
        val update = UiActionRunnable(generation, this, 21)
        titleView.isSelected = false
        if (titleView.width > 0) {
            update.run()
        } else {
            titleView.post(update)
        }
    }

    /**
     * A missing media state passes a null package name to the usability check.
     */
    fun canOpenSource(): Boolean {
        return source == MusicSource.ThirdParty &&
            MusicAppResolver.isPackageUsable(appContext, mediaState?.thirdParty?.packageName)
    }

    /** The card takes taps only while enabled. */
    val controlsEnabled: Boolean get() = enabled

    /** The built-in local player is running and can take the transport commands itself. */
    fun canControlLocalMusic(): Boolean = LocalMusicPlaybackService.instance != null

    /**
     * Opens the player behind the card: the vehicle media center for vehicle media that the
     * built-in player does not serve, otherwise the built-in player.
     */
    fun openPlayer() {
        // The media center is opened only for vehicle media when the local service is not running.
        // If it has no launch intent, nothing happens, and a failure to start it is swallowed by
        // runCatching. NEW_TASK is needed because the activity is started from the application
        // context.
        if (source == MusicSource.VehicleMedia && !canControlLocalMusic()) {
            val intent = appContext.packageManager.getLaunchIntentForPackage("com.fenvevia.mediacenter") ?: return
            runCatching { appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        // In every other case the built-in player is launched.
        LocalMusicLauncher.launch(appContext, false)
    }

    /**
     * All three conditions must hold, and the card has to be registered and enabled.
     */
    fun isPlaying(): Boolean {
        return marqueeRunning && enabled && MusicAvailability.isAvailable()
    }

    companion object {
        @JvmStatic
        fun refreshColor(controller: NavCardController) {
            val context = controller.context
            val color = if (context.isDarkTheme) {
                0xFF222222.toInt()
            } else {
                0xFFFFFFFF.toInt()
            }
            controller.tintButtons(color)
        }
    }
}
