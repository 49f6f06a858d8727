package app.pip

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.boot.LauncherPrefs
import app.cards.DesktopCardType
import app.launcher.ui.PinnedItemRegistry
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.R
import java.util.Locale

/**
 * The PiP panes' shared state: the one slot popup, each slot's stored app, auto start and delay,
 * its display density, the dock rail order, and the touch injection into a PiP display (core side).
 */
object MotionInjector {
    /** Densities a PiP display may take; a stored value outside them falls back to 160. */
    @JvmField val DPI_OPTIONS = intArrayOf(120, 160, 240)

    /** Package keywords (lowercase) of apps offered for a pane besides navigation and music. */
    @JvmField val VEHICLE_SERVICE_EXCLUDE_KEYWORDS = listOf(
        "video", "player", "browser", "weather", "camera", "dvr", "qqlive", "iqiyi", "youku", "bilibili",
    )

    /** Label keywords of the same apps. */
    @JvmField val VEHICLE_SERVICE_EXCLUDE_LABELS = listOf(
        "视频", "播放器", "浏览器", "天气", "记录仪", "Video", "Browser", "Weather",
    )

    private const val MAX_DELAY_SECONDS = 30

    /** The slot popup that is showing, if any; only one is kept. */
    @JvmStatic var popupWindow: PopupWindow? = null

    @JvmStatic var activePopup: PopupWindow?
        get() = popupWindow
        set(value) { popupWindow = value }

    private fun key(prefix: String, slot: Slot) = prefix + slot.name.lowercase(Locale.ROOT)

    /** The app stored for [slot], or null. */
    @JvmStatic
    fun slotLink(context: Context, slot: Slot): String? =
        LauncherPrefs.of(context).getString(key("pip_pkg_", slot), null)

    @JvmStatic
    fun setSlotLink(context: Context, slot: Slot, pkg: String?) {
        val editor = LauncherPrefs.of(context).edit()
        if (pkg.isNullOrBlank()) editor.remove(key("pip_pkg_", slot)) else editor.putString(key("pip_pkg_", slot), pkg)
        editor.apply()
    }

    /** Whether [slot] starts its app by itself. */
    @JvmStatic
    fun isActive(context: Context, slot: Slot): Boolean =
        LauncherPrefs.of(context).getBoolean(key("pip_auto_", slot), false)

    @JvmStatic
    fun setActive(context: Context, slot: Slot, active: Boolean) {
        LauncherPrefs.of(context).edit().putBoolean(key("pip_auto_", slot), active).apply()
    }

    /** Seconds [slot] waits before starting its app by itself. */
    @JvmStatic
    fun getCount(context: Context, slot: Slot): Int =
        LauncherPrefs.of(context).getInt(key("pip_delay_", slot), 0).coerceIn(0, MAX_DELAY_SECONDS)

    @JvmStatic
    fun setCount(context: Context, slot: Slot, seconds: Int) {
        LauncherPrefs.of(context).edit().putInt(key("pip_delay_", slot), seconds.coerceIn(0, MAX_DELAY_SECONDS)).apply()
    }

    /** Stores the density one step below (-1), at (0) or above (1) the default. */
    @JvmStatic
    fun setDpi(context: Context, slot: Slot, step: Int) {
        val dpi = DPI_OPTIONS[(step + 1).coerceIn(0, DPI_OPTIONS.size - 1)]
        LauncherPrefs.of(context).edit().putInt(key("pip_dpi_", slot), dpi).apply()
    }

    private fun dpiOf(context: Context, slot: Slot): Int {
        val saved = LauncherPrefs.of(context).getInt(key("pip_dpi_", slot), 160)
        return if (saved in DPI_OPTIONS) saved else 160
    }

    /** Marks the view of the stored density as selected. */
    @JvmStatic
    fun updateDpiViews(context: Context, slot: Slot, low: TextView, mid: TextView, high: TextView) {
        val dpi = dpiOf(context, slot)
        listOf(low, mid, high).forEachIndexed { index, view -> view.isSelected = DPI_OPTIONS[index] == dpi }
    }

    @JvmStatic
    fun updateLabel(view: TextView, context: Context, slot: Slot) {
        view.isSelected = isActive(context, slot)
        view.setText(if (slot == Slot.SINGLE) R.string.pip_title_finger_single else R.string.pip_title_finger_dual)
    }

    @JvmStatic
    fun updateValue(view: TextView, context: Context, slot: Slot) {
        view.text = getCount(context, slot).toString() + "s"
    }

    /** The built-in rail order: every desktop card, then every hub tile. */
    @JvmStatic
    fun builtInOrder(): List<String> =
        DesktopCardType.all.map { "d:${it.key}" } + PinnedItemRegistry.items.map { "h:${it.key}" }

    /** The rail order saved by a drag ("pip_rail_order"), else the built-in one. */
    @JvmStatic
    fun defaultOrder(context: Context): List<String> {
        val saved = LauncherPrefs.of(context).getString("pip_rail_order", null)
        val keys = saved?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        return keys.ifEmpty { builtInOrder() }
    }

    /** The rail order to rebuild the dock with. */
    @JvmStatic
    fun collectExcluded(context: Context): List<String> = defaultOrder(context)

    /**
     * Binds the slot popup: auto start toggle, delay -/+, density choice, report, close and more
     * settings. Rows the layout lacks are added as plain text views.
     */
    @JvmStatic
    fun bindPopupViews(
        layout: View,
        activity: HostActivity,
        slot: Slot,
        onShow: Any?,
        onDismiss: Any?,
        onReportBug: Any?,
        onClose: Any?,
        onMoreSettings: Any?,
    ) {
        val group = layout as? ViewGroup ?: return
        fun text(parent: ViewGroup, label: String): TextView {
            val view = TextView(activity)
            view.text = label
            view.setTextColor(Color.WHITE)
            view.gravity = Gravity.CENTER
            val pad = (activity.resources.displayMetrics.density * 8).toInt()
            view.setPadding(pad, pad, pad, pad)
            parent.addView(view, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            return view
        }
        fun row(): LinearLayout {
            val r = LinearLayout(activity)
            r.orientation = LinearLayout.HORIZONTAL
            group.addView(r, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return r
        }
        fun action(view: View, callback: Any?) {
            view.setOnClickListener {
                popupWindow?.dismiss()
                runCallback(callback)
            }
        }
        val top = row()
        val finger = text(top, "")
        updateLabel(finger, activity, slot)
        finger.setOnClickListener(SlotClickListener(activity, slot, finger, 0))
        val minus = text(top, "-")
        val value = text(top, "")
        val plus = text(top, "+")
        updateValue(value, activity, slot)
        minus.setOnClickListener(SlotClickListener(activity, slot, value, 1))
        plus.setOnClickListener(SlotClickListener(activity, slot, value, 2))

        val dpiRow = row()
        val low = text(dpiRow, DPI_OPTIONS[0].toString())
        val mid = text(dpiRow, DPI_OPTIONS[1].toString())
        val high = text(dpiRow, DPI_OPTIONS[2].toString())
        updateDpiViews(activity, slot, low, mid, high)
        val onDpi: () -> Unit = { runCallback(onShow) }
        low.setOnClickListener(DpiClickListener(activity, slot, onDpi, low, mid, high, 0))
        mid.setOnClickListener(DpiClickListener(activity, slot, onDpi, low, mid, high, 1))
        high.setOnClickListener(DpiClickListener(activity, slot, onDpi, low, mid, high, 2))

        val actions = row()
        action(text(actions, "!"), onReportBug)
        action(text(actions, "×"), onClose)
        action(text(actions, "…"), onMoreSettings)
        layout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) { runCallback(onDismiss) }
        })
    }

    private fun runCallback(callback: Any?) {
        when (callback) {
            is Function0<*> -> callback.invoke()
            is Runnable -> callback.run()
        }
    }

    /**
     * Core side: injects [event] into [displayId] through the hidden InputManager API (the core
     * runs with the rights for it). [async] picks the asynchronous inject mode.
     */
    @JvmStatic
    fun inject(async: Boolean, displayId: Int, event: MotionEvent?): Boolean {
        if (event == null || displayId < 0) return false
        return try {
            MotionEvent::class.java.getMethod("setDisplayId", Int::class.javaPrimitiveType).invoke(event, displayId)
            val im = Class.forName("android.hardware.input.InputManager")
            val manager = im.getMethod("getInstance").invoke(null)
            val method = im.getMethod("injectInputEvent", android.view.InputEvent::class.java, Int::class.javaPrimitiveType)
            method.invoke(manager, event, if (async) 0 else 2) as? Boolean ?: false
        } catch (t: Throwable) {
            Log.w("qg.pip", "inject failed: $t")
            false
        }
    }
}
