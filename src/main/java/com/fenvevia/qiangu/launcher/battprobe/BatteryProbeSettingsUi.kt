/*
 * Drives the battery-probe detail panel. Partial JSON results from BatteryProbeModule.fetch are
 * written into individual text views as each part arrives, and any value not supplied shows as
 * "--". Three shared fields tie every callback to the page that started it. invalidatePage bumps
 * pageEpoch and sets the cancel flag, and a callback whose captured epoch no longer matches does
 * nothing. A refresh is refused while fetching is true, and the refresh button is disabled and
 * relabelled for the length of a fetch.
 */
package com.fenvevia.qiangu.launcher.battprobe

import com.fenvevia.qiangu.launcher.R
import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 详情面板内电池探测：分部位绑定，渐进出数。
 */
object BatteryProbeSettingsUi {

    /**
     * Incremented by every invalidatePage. Each fetch captures the value when it starts, so a
     * fetch begun at epoch 3 stops updating views once hideDetail moves the value to 4.
     */
    @JvmField
    var pageEpoch = 0

    /**
     * A new flag object is created before each fetch instead of being reset. set(true) in
     * invalidatePage therefore reaches only the flag the running fetch holds, and a later fetch
     * does not start out cancelled.
     */
    private var fetchCancel = AtomicBoolean(false)

    /**
     * True from startFetch until the current page's completion callback or invalidatePage clears
     * it.
     */
    @JvmField
    var fetching = false


    /**
     * Tapping the tile only calls showDetail and starts no fetch; the refresh button gets the
     * mode-0 listener.
     */
    fun bind(root: View, host: Activity, showDetail: () -> Unit, showList: () -> Unit) {
        refreshEntryTile(root, host)
        root.findViewById<View>(R.id.battery_probe_tile)?.setOnClickListener {
            showDetail()
        }
        root.findViewById<MaterialButton>(R.id.batt_probe_refresh)?.setOnClickListener(BatteryProbeClickListener(0, root, host))
    }

    /** 入口页「刷新」按钮（[BatteryProbeClickListener] 模式 0）。 */
    @JvmStatic
    fun onRefreshClicked(root: View, host: Activity, clicked: View) = requestFetch(root, host, "刷新")

    /** 详情页「刷新」按钮（[BatteryProbeClickListener] 其他模式）。 */
    @JvmStatic
    fun onBindRefreshClicked(root: View, activity: Activity, clicked: View) = requestFetch(root, activity, "刷新")

    /**
     * invalidatePage must run before the epoch is read, so the old fetch is cancelled and the new
     * one is bound to the bumped value. The fresh flag must come after it, because invalidatePage
     * has just set the old flag to true.
     */
    fun onShowDetail(root: View, host: Activity) {
        invalidatePage()
        val epoch = pageEpoch
        fetchCancel = AtomicBoolean(false)
        // Replaces the mode-0 listener installed by bind with the mode-1 one for the detail page.
        bindRefreshButton(root, host)
        resetPlaceholders(root)
        setStatus(root, host.getString(R.string.batt_probe_loading))
        setRefreshing(root, true)
        startFetch(root, host, epoch, "进入")
    }

    /**
     * Invalidating first stops pending callbacks from writing into the hidden panel. The button is
     * then re-enabled, because the current page's completion callback that would normally do so is
     * now ignored.
     */
    fun hideDetail(root: View) {
        invalidatePage()
        root.findViewById<View>(R.id.batt_probe_panel)?.visibility = View.GONE
        setRefreshing(root, false)
    }

    fun refreshEntryTile(root: View, host: Activity) {
        val tile = root.findViewById<View>(R.id.battery_probe_tile) ?: return
        tile.findViewById<ImageView>(R.id.image_view)?.setImageResource(R.drawable.menu_appmission_battery_probe)
        tile.findViewById<TextView>(R.id.tv_name)?.setText(R.string.battery_probe)
        tile.contentDescription =
            host.getString(R.string.battery_probe)
                .plus(host.getString(R.string.interval_symbol))
                .plus(host.getString(R.string.app_enabled))
    }

    /** 设置详情面板标题为「电池探测」，并隐藏附加视图。 */
    fun showDetailPanel(root: View) {
        root.findViewById<TextView>(R.id.batt_probe_panel_title)?.setText(R.string.battery_probe)
        root.findViewById<TextView>(R.id.batt_probe_panel_cold_smart)?.visibility = View.GONE
    }

    /** 作废当前页的获取，并释放探测模块。 */
    fun invalidatePage() {
        pageEpoch++
        fetchCancel.set(true)
        fetching = false
        // This also runs on every entry to the detail page, before the new fetch is started.
        BatteryProbeModule.release()
    }

    private fun bindRefreshButton(root: View, activity: Activity) {
        root.findViewById<MaterialButton>(R.id.batt_probe_refresh)?.setOnClickListener(BatteryProbeClickListener(1, root, activity))
    }

    private fun resetPlaceholders(root: View) {
        root.findViewById<TextView>(R.id.batt_probe_soc)?.text = "--"
        root.findViewById<TextView>(R.id.batt_probe_soh)?.text = "--"
        root.findViewById<TextView>(R.id.batt_probe_cell_max)?.text = "--"
        root.findViewById<TextView>(R.id.batt_probe_cell_min)?.text = "--"
        root.findViewById<TextView>(R.id.batt_probe_cell_delta)?.text = "--"
        root.findViewById<TextView>(R.id.batt_probe_temp)?.text = "--"
        root.findViewById<TextView>(R.id.batt_probe_v12)?.text = "--"
    }

    /**
     * Keeps the current pageEpoch instead of bumping it, so a refresh stays bound to the page
     * already shown. A new cancel flag is needed because an earlier invalidatePage may have left
     * the old one set.
     */
    private fun requestFetch(root: View, activity: Activity, source: String) {
        if (fetching) {
            setStatus(root, activity.getString(R.string.batt_probe_wait_previous))
            return
        }
        fetchCancel = AtomicBoolean(false)
        startFetch(root, activity, pageEpoch, source)
    }

    private fun startFetch(root: View, activity: Activity, epoch: Int, source: String) {
        fetching = true
        setRefreshing(root, true)
        setStatus(root, activity.getString(R.string.batt_probe_loading))
        // Captured so that this fetch keeps its own flag after fetchCancel is replaced by a later
        // request.
        val cancel = fetchCancel
        BatteryProbeModule.fetch(
            activity,
            source,
            cancel,
            { partial ->
                if (epoch != pageEpoch) return@fetch
                // Values are bound first, then the status names the part that just arrived.
                bindPartial(root, partial)
                val part = partial.optString("part")
                setStatus(root, statusForPart(activity, part))
            },
            { ok, error ->
                if (epoch != pageEpoch) return@fetch
                // Reset only for the current page, because invalidatePage already cleared it. On
                // success the status keeps the last part's message.
                fetching = false
                setRefreshing(root, false)
                // A non-null error is shown even when ok is true. ok false with a null error is
                // reported as cancelled.
                when {
                    !ok && error == null -> setStatus(root, activity.getString(R.string.batt_probe_cancelled))
                    error != null -> setStatus(root, activity.getString(R.string.batt_probe_error, error))
                }
            }
        )
    }

    /**
     * Unknown part names fall back to the loading message. This includes the empty string that
     * optString returns when "part" is absent.
     */
    private fun statusForPart(activity: Activity, part: String): String {
        val res = when (part) {
            "soc" -> R.string.batt_probe_part_soc
            "cell" -> R.string.batt_probe_part_cell
            "temp" -> R.string.batt_probe_part_temp
            "v12" -> R.string.batt_probe_part_v12
            else -> R.string.batt_probe_loading
        }
        return activity.getString(res)
    }

    /**
     * A named part overwrites only its own views, and a field missing from that part resets its
     * view to "--".
     */
    private fun bindPartial(root: View, partial: JSONObject) {
        val part = partial.optString("part")
        when (part) {
            "soc" -> {
                root.findViewById<TextView>(R.id.batt_probe_soc)?.text =
                    if (partial.has("socPercent")) {
                        String.format(Locale.US, "%.1f%%", partial.optDouble("socPercent"))
                    } else {
                        "--"
                    }
                root.findViewById<TextView>(R.id.batt_probe_soh)?.text = formatSoh(partial)
            }
            "cell" -> {
                root.findViewById<TextView>(R.id.batt_probe_cell_max)?.text =
                    if (partial.has("cellMaxV")) {
                        String.format(Locale.US, "%.3fV", partial.optDouble("cellMaxV"))
                    } else {
                        "--"
                    }
                root.findViewById<TextView>(R.id.batt_probe_cell_min)?.text =
                    if (partial.has("cellMinV")) {
                        String.format(Locale.US, "%.3fV", partial.optDouble("cellMinV"))
                    } else {
                        "--"
                    }
                root.findViewById<TextView>(R.id.batt_probe_cell_delta)?.text =
                    if (partial.has("cellDeltaV")) {
                        String.format(Locale.US, "%.3fV", partial.optDouble("cellDeltaV"))
                    } else {
                        "--"
                    }
            }
            "temp" -> {
                root.findViewById<TextView>(R.id.batt_probe_temp)?.text = formatTemp(partial)
            }
            "v12" -> {
                root.findViewById<TextView>(R.id.batt_probe_v12)?.text = format12v(root, partial)
            }
            else -> {
                // Any other part value is treated as a combined result. Each group that has fields
                // is bound from a copy with "part" set, so put never alters the caller's object.
                // For example, {"socPercent":80.0,"avgTempC":31} shows "80.0%" with SOH "--" and
                // "31℃", and leaves the cell and 12V views untouched.
                if (partial.has("socPercent") || partial.has("sohPercent")) {
                    bindPartial(root, JSONObject(partial.toString()).put("part", "soc"))
                }
                if (partial.has("cellMaxV") || partial.has("cellMinV") || partial.has("cellDeltaV")) {
                    bindPartial(root, JSONObject(partial.toString()).put("part", "cell"))
                }
                if (partial.has("avgTempC") || partial.has("maxTempC") || partial.has("minTempC")) {
                    // Temperature and 12V are written directly here instead of recursing as the
                    // soc and cell groups do.
                    root.findViewById<TextView>(R.id.batt_probe_temp)?.text = formatTemp(partial)
                }
                if (partial.has("voltage12v") || partial.has("keyBatteryLevel")) {
                    root.findViewById<TextView>(R.id.batt_probe_v12)?.text = format12v(root, partial)
                }
            }
        }
    }

    private fun formatSoh(partial: JSONObject): String {
        return if (partial.has("sohPercent")) {
            String.format(Locale.US, "%.1f%%", partial.optDouble("sohPercent"))
        } else {
            "--"
        }
    }

    /**
     * Prefers the average, then the integer midpoint of min and max, then whichever single bound
     * exists. For example, min 20 and max 25 give 45 / 2 = 22, shown as "22℃". Division truncates
     * toward zero, so min -5 and max 0 give -2.
     */
    private fun formatTemp(partial: JSONObject): String {
        val avg = when {
            partial.has("avgTempC") -> partial.optInt("avgTempC").toString() + "℃"
            partial.has("minTempC") && partial.has("maxTempC") -> {
                val min = partial.optInt("minTempC")
                val max = partial.optInt("maxTempC")
                "${(min + max) / 2}℃"
            }
            partial.has("maxTempC") -> partial.optInt("maxTempC").toString() + "℃"
            partial.has("minTempC") -> partial.optInt("minTempC").toString() + "℃"
            else -> "--"
        }
        return avg
    }

    /**
     * A measured voltage takes precedence over keyBatteryLevel. Level 1 is low and 2 is mid; any
     * other integer shows high, including the 0 that optInt returns for a non-numeric value.
     */
    private fun format12v(root: View, partial: JSONObject): String = when {
        partial.has("voltage12v") -> String.format(Locale.US, "%.2fV", partial.optDouble("voltage12v"))
        partial.has("keyBatteryLevel") -> when (partial.optInt("keyBatteryLevel")) {
            1 -> root.context.getString(R.string.batt_probe_key_low)
            2 -> root.context.getString(R.string.batt_probe_key_mid)
            else -> root.context.getString(R.string.batt_probe_key_high)
        }
        else -> "--"
    }

    private fun setStatus(root: View, message: String) {
        // Does nothing if the status view is absent; otherwise it also forces the view visible.
        val status = root.findViewById<TextView>(R.id.batt_probe_status) ?: return
        status.text = message
        status.visibility = View.VISIBLE
    }

    private fun setRefreshing(root: View, refreshing: Boolean) {
        // The button is disabled while refreshing, and its label switches between the refreshing
        // and refresh strings.
        val button = root.findViewById<MaterialButton>(R.id.batt_probe_refresh) ?: return
        button.isEnabled = !refreshing
        button.setText(if (refreshing) R.string.batt_probe_refreshing else R.string.batt_probe_refresh)
    }
}
