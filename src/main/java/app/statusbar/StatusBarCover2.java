/*
 * Builds and runs the status-bar cover: one horizontal row in an accessibility overlay window as
 * tall as the system status bar, holding the user's chosen items in their stored order around a
 * stretching spacer. Each item has a setter that only keeps its latest value, and an update or
 * text method that writes a value into the item's live view when that view exists.
 * rebuildCoverItems recreates those views and ends by writing every kept value back through
 * showKeptValues. The window's life runs through attachCover, detachCover and destroy, and a
 * destroyed cover refuses to attach again.
 */
package app.statusbar;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.boot.SystemBarVisibility;
import app.fileimport.CustomFontManager;
import app.launcher.nav.AccessibilityState;
import app.launcher.nav.AdbState;
import app.settings.PermissionUtils;
import app.tasks.ui.AppListAdapter;
import app.trafficlight.DeviceInfo;
import app.trafficlight.DisplayStatus;
import app.weather.DesktopWeatherSnapshot;
import com.fenvevia.qiangu.launcher.R;
import com.fenvevia.qiangu.launcher.statusbar.StatusBarReorderRowLayout;
import com.fenvevia.qiangu.launcher.vehicle.VehiclePowertrainPrefs;

/**
 * The status-bar cover: one row in an accessibility overlay window across the top of the screen,
 * holding the items the user chose ({@link SensorType}) in the stored order. {@link StatusBarCover}
 * owns the single instance and feeds each item's value through the setters here; each value is
 * kept, so a rebuilt row shows the last one at once.
 */
public final class StatusBarCover2 {

    /**
     * The stored-order key of the stretching spacer; it is no SensorType key, so typeOf never
     * matches it.
     */
    private static final String FLEX_KEY = "flex";
    /** The half-transparent look of an icon whose source is off or unavailable. */
    private static final float DIM_ALPHA = 0.3f;

    /**
     * The service is the Context for every view, resource and preference lookup in this class.
     */
    private final AccessibilityService context;
    private final WindowManager windowManager;
    private final StatusBarReorderRowLayout rootView;
    private final WindowManager.LayoutParams params;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Added to SystemBarVisibility on a successful attach and removed again on detach.
     */
    private final StatusBarListener barVisibilityListener = new StatusBarListener(0, this);
    /**
     * The item types in the row, in display order, refilled by each rebuild; getItems hands out
     * this list itself.
     */
    private final List<SensorType> items = new ArrayList<>();
    /**
     * This class's own record of a successful addView; isAttachedHealthily also asks the view,
     * because the two can disagree.
     */
    private boolean attached;
    private boolean destroyed;
    /**
     * Empty after a successful attach; otherwise the last reason attachCover gave for failing.
     */
    private String errMsg = "";

    // ── values ──
    private boolean gpsAvailable;
    private BluetoothState blueToothState = BluetoothState.OFF;
    private WifiState wifiSnapshot;
    private DesktopWeatherSnapshot weatherReading;
    private Integer pm25Value;
    private Integer pm25Grade;
    private boolean dvrRecording;
    private boolean sdCardPresent;
    private Integer altitudeValue;
    private Integer slopeValue;
    private Integer fuelLevelValue;
    /**
     * -1 means no gear is known, and setGearIndex shows "--" for it.
     */
    private int gearIndex = -1;
    private String journeyTimeValue;
    private Double voltageValue;
    private String weekText;
    private String solarDateText;
    private String lunarDateText;
    private Double kmValue;
    private Double phmValue;
    private Integer elecPercentValue;
    private Integer fuelPercentValue;
    private Integer elecRangeValue;
    private Integer fuelRangeValue;
    private Integer directionDegrees;
    private String musicLabel;
    private AdbState adbState;
    private AccessibilityState a11yState;
    private Integer cpuLabel;
    private Integer memoryText;
    private Number outdoorTempValue;
    private DeviceInfo navigationInfo;
    /**
     * Counts marquee starts; each posted marquee task carries the count at the time it was posted.
     */
    private int marqueeToken;
    private boolean marqueeActive;

    // ── views of the shown items, null while the item is not shown ──
    private ImageView gpsIcon;
    private ImageView bluetoothIcon;
    private ImageView wifiIcon;
    private ImageView dvrIcon;
    private ImageView sdCardIcon;
    private ImageView adbIcon;
    private ImageView a11yIcon;
    private ImageView cellularIcon;
    /** No weather art ships with the cover, so the weather shows as text only and this stays null. */
    private ImageView weatherIcon;
    private TextView weatherText;
    private TextView pm25Text;
    private TextView altitudeText;
    private TextView slopeText;
    private TextView fuelLevelText;
    private TextView journeyTimeText;
    private TextView voltageText;
    private TextView weekTextView;
    private TextView solarDateTextView;
    private TextView lunarDateTextView;
    private TextView journeyMileageText;
    private TextView fuelPhmText;
    private TextView musicText;
    private TextView cpuText;
    private TextView memoryLabel;
    private TextView outdoorTempText;
    private TextView gearText;
    private TextView elecText;
    private TextView fuelText;
    private TextView directionText;
    private TextView trafficLightText;

    /**
     * The row is built right away, so items and their widths can be used before the window is
     * attached.
     */
    public StatusBarCover2(AccessibilityService service, WindowManager wm) {
        this.context = service;
        this.windowManager = wm;
        rootView = new StatusBarReorderRowLayout(service, null);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.setGravity(Gravity.CENTER_VERTICAL);
        // Example: at density 2.0 this is 24 px on each side.
        int pad = dp(12);
        rootView.setPadding(pad, 0, pad, 0);
        // Not focusable, so key input stays with the window underneath; NOT_TOUCH_MODAL lets
        // touches outside the window's bounds reach other windows; LAYOUT_IN_SCREEN lets it sit
        // over the status-bar area.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                statusBarHeight(),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.setTitle("StatusBarCover");
        // Builds the items with the values kept so far; all of them are still defaults at this
        // point.
        rebuildCoverItems();
    }

    // ── window ──

    public Context getContext() {
        return context;
    }

    public View getRootView() {
        return rootView;
    }

    public View getCoverView() {
        return rootView;
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean getAttached() {
        return attached;
    }

    /** Attached, and the window still holds the view. */
    public boolean isAttachedHealthily() {
        // The flag alone can stay true after the system dropped the view, so the view's own window
        // state and token are checked too.
        return attached && rootView.isAttachedToWindow() && rootView.getWindowToken() != null;
    }

    public boolean isShowing() {
        return attached && rootView.getVisibility() == View.VISIBLE;
    }

    public String errMsg() {
        return errMsg;
    }

    /** Adds the window, or leaves it as it is when already attached. False with {@link #errMsg}. */
    public boolean attachCover() {
        // Checked first, so a destroyed cover reports "destroyed" rather than trying addView.
        if (destroyed) {
            errMsg = "destroyed";
            return false;
        }
        // A repeat call does no second addView and leaves errMsg as it is.
        if (attached) return true;
        try {
            // The background is set before addView, so the window is never shown without it.
            rootView.setBackground(BrightnessController.INSTANCE.buildBackground(context));
            windowManager.addView(rootView, params);
            attached = true;
            errMsg = "";
            // The bar-visibility listener is added only after addView succeeded, so a failed
            // attach leaves no listener behind.
            SystemBarVisibility.INSTANCE.addListener(barVisibilityListener);
            return true;
        } catch (Throwable t) {
            attached = false;
            // Example: an IllegalStateException with message "x" gives "IllegalStateException: x";
            // without a message, just the class name.
            errMsg = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
            return false;
        }
    }

    public void detachCover() {
        // Removing the listener and dropping every pending post, marquee tasks included, happen
        // even when the cover is not attached.
        SystemBarVisibility.INSTANCE.getListeners().remove(barVisibilityListener);
        mainHandler.removeCallbacksAndMessages(null);
        // Goes on when either the flag or the view says attached, so a view still in the window
        // with the flag already false is removed too.
        if (!attached && !rootView.isAttachedToWindow()) return;
        attached = false;
        try {
            // Takes the view out synchronously; a failure is ignored, since the flag is already
            // false.
            windowManager.removeViewImmediate(rootView);
        } catch (Throwable ignored) {
        }
    }

    /** Detaches for good; a destroyed cover never attaches again. */
    public void destroy() {
        detachCover();
        // Set after detaching; attachCover checks it before anything else.
        destroyed = true;
    }

    public void setCoverVisible(boolean visible) {
        // GONE also takes the row out of layout, not just out of sight.
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Showing the row again restarts the music title's marquee.
        if (visible) startMarquee();
    }

    /** Rebuilds the items and the background, then shows every kept value again. */
    public void refreshCover() {
        // rebuildCoverItems already writes the kept values back; the background is built again
        // afterwards so it follows the current settings.
        rebuildCoverItems();
        rootView.setBackground(BrightnessController.INSTANCE.buildBackground(context));
    }

    // ── items ──

    public List<SensorType> getItems() {
        return items;
    }

    /** Whether [width] pixels still fit into the row beside the items shown now. */
    public boolean fitsWidth(int width) {
        // A row not laid out yet has width 0, and then nothing is reported to fit.
        int total = rootView.getWidth();
        if (total <= 0) return false;
        int used = rootView.getPaddingLeft() + rootView.getPaddingRight();
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);
            // Hidden children take no space and the spacer only fills what is left, so neither
            // counts as used.
            if (child.getVisibility() == View.GONE || child.getId() == R.id.ll_flex) continue;
            used += child.getWidth();
        }
        // Example: row 800 px, padding 24 + 24, items 300 px, so used is 348; a 400 px item gives
        // 748 <= 800 and fits.
        return used + width <= total;
    }

    /** The width [type]'s item takes once shown, measured on a copy built for the purpose. */
    public int measureItemWidth(SensorType type) {
        // bind false leaves the live view fields untouched and, for the cellular item, does not
        // start PhoneStateMonitor.
        View view = buildItem(type, false);
        // UNSPECIFIED lets the item take its natural width, with no parent limit.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    /** Builds the row again from the stored order and the items' visibility. */
    public void rebuildCoverItems() {
        // The old view references are cleared first, so no setter writes into views of the
        // discarded row.
        clearItemViews();
        rootView.removeAllViews();
        items.clear();
        // Copied into a fresh list, because keys are added to it below.
        List<String> order = new ArrayList<>(PermissionUtils.INSTANCE.loadOrder(context));
        // Items missing from the stored order are appended in enum order, so a type never stored
        // still gets a place at the end.
        for (SensorType type : SensorType.values()) {
            if (!order.contains(type.getKey())) order.add(type.getKey());
        }
        // After the loop the list holds every item key, so a spacer missing from the stored order
        // lands second: ["clock", "gps", ...] becomes ["clock", "flex", "gps", ...].
        if (!order.contains(FLEX_KEY)) order.add(Math.min(1, order.size()), FLEX_KEY);
        for (String key : order) {
            if (FLEX_KEY.equals(key)) {
                View flex = new View(context);
                flex.setId(R.id.ll_flex);
                // Zero width with weight 1 makes the spacer take all the space left over, pushing
                // the items after it to the end of the row.
                rootView.addView(flex, new LinearLayout.LayoutParams(0, 1, 1f));
                continue;
            }
            SensorType type = typeOf(key);
            // Unknown keys, and items hidden by the user's choice or by VehiclePowertrainPrefs,
            // are skipped; the spacer is added regardless.
            if (type == null || !isShown(type)) continue;
            items.add(type);
            View item = buildItem(type, true);
            item.setTag(R.id.tag_reorder_key, type.getKey());
            rootView.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Runs after every child exists, so the font call covers all the new text views.
        CustomFontManager.INSTANCE.applyFontOnMainThread(rootView);
        // Runs last, after the live view fields were bound, so each kept value reaches its new
        // view.
        showKeptValues();
    }

    private boolean isShown(SensorType type) {
        // An item shows only while it is enabled in the cover's visibility settings and
        // VehiclePowertrainPrefs does not hide it.
        return DisplayItemVisibility.INSTANCE.isItemEnabled(context, type)
                && !VehiclePowertrainPrefs.INSTANCE.hidesStatusItem(context, type);
    }

    private static SensorType typeOf(String key) {
        for (SensorType type : SensorType.values()) {
            if (type.getKey().equals(key)) return type;
        }
        return null;
    }

    /** One item: its icon and/or text. With [bind] the views become the item's live views. */
    private View buildItem(SensorType type, boolean bind) {
        // Each item is its own horizontal group with 6 dp of padding on each side; the caller adds
        // the returned view to the row.
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(6), 0, dp(6), 0);
        switch (type) {
            case CLOCK: {
                // The clock text keeps itself current; the weather text lives in the clock's item,
                // so weather shows only while the clock does.
                TextClock clock = new TextClock(context);
                clock.setFormat24Hour("HH:mm");
                clock.setFormat12Hour("h:mm");
                styleText(clock);
                item.addView(clock);
                TextView weather = text(item);
                if (bind) weatherText = weather;
                break;
            }
            case PM25: {
                icon(item, R.drawable.ic_nav_pm25);
                TextView v = text(item);
                if (bind) pm25Text = v;
                break;
            }
            case GPS: {
                ImageView v = icon(item, R.drawable.ic_nav_gps);
                if (bind) gpsIcon = v;
                break;
            }
            case ADB_STATUS: {
                ImageView v = icon(item, R.drawable.icon_indicator_adb);
                if (bind) adbIcon = v;
                break;
            }
            case A11Y_STATUS: {
                ImageView v = icon(item, R.drawable.icon_indicator_accessibility);
                if (bind) a11yIcon = v;
                break;
            }
            case BLUETOOTH: {
                ImageView v = icon(item, R.drawable.ic_bluetooth_normal_24dp);
                if (bind) bluetoothIcon = v;
                break;
            }
            case DVR: {
                ImageView v = icon(item, R.drawable.ic_status_dvr);
                if (bind) dvrIcon = v;
                break;
            }
            case SD_CARD: {
                ImageView v = icon(item, R.drawable.ic_status_usb_sd);
                if (bind) sdCardIcon = v;
                break;
            }
            case WIFI: {
                ImageView v = icon(item, R.drawable.ic_nav_wifi);
                if (bind) wifiIcon = v;
                break;
            }
            case CELLULAR: {
                ImageView v = icon(item, R.drawable.ic_status_cellular);
                if (bind) {
                    cellularIcon = v;
                    // Starting the monitor on every bind brings the cellular updates; each
                    // repeated start replaces the previous registration.
                    PhoneStateMonitor.INSTANCE.start(context);
                }
                break;
            }
            case ALTITUDE: {
                icon(item, R.drawable.ic_status_altitude);
                TextView v = text(item);
                if (bind) altitudeText = v;
                break;
            }
            case SLOPE: {
                icon(item, R.drawable.ic_status_slope);
                TextView v = text(item);
                if (bind) slopeText = v;
                break;
            }
            case ENGINE_RPM: {
                icon(item, R.drawable.ic_status_rpm);
                TextView v = text(item);
                // The engine speed goes through the fuelLevel fields; setFuelLevelText writes it
                // as a plain rpm number.
                if (bind) fuelLevelText = v;
                break;
            }
            case CPU: {
                TextView v = text(item);
                if (bind) cpuText = v;
                break;
            }
            case MEMORY: {
                TextView v = text(item);
                if (bind) memoryLabel = v;
                break;
            }
            case WEEK: {
                TextView v = text(item);
                if (bind) weekTextView = v;
                break;
            }
            case SOLAR_DATE: {
                TextView v = text(item);
                if (bind) solarDateTextView = v;
                break;
            }
            case LUNAR_DATE: {
                TextView v = text(item);
                if (bind) lunarDateTextView = v;
                break;
            }
            case OUTDOOR_TEMP: {
                TextView v = text(item);
                if (bind) outdoorTempText = v;
                break;
            }
            case VOLTAGE_12V: {
                icon(item, R.drawable.icon_battery);
                TextView v = text(item);
                if (bind) voltageText = v;
                break;
            }
            case GEAR: {
                TextView v = text(item);
                if (bind) gearText = v;
                break;
            }
            case ELEC_PERCENT: {
                icon(item, R.drawable.ic_battery);
                TextView v = text(item);
                if (bind) elecText = v;
                break;
            }
            case FUEL_PERCENT: {
                icon(item, R.drawable.ic_status_fuel);
                TextView v = text(item);
                if (bind) fuelText = v;
                break;
            }
            case DIRECTION: {
                icon(item, R.drawable.ic_status_compass);
                TextView v = text(item);
                if (bind) directionText = v;
                break;
            }
            case JOURNEY_MILEAGE: {
                TextView v = text(item);
                if (bind) journeyMileageText = v;
                break;
            }
            case JOURNEY_TIME: {
                TextView v = text(item);
                if (bind) journeyTimeText = v;
                break;
            }
            case FUEL_PHM: {
                TextView v = text(item);
                if (bind) fuelPhmText = v;
                break;
            }
            case MUSIC: {
                icon(item, R.drawable.ic_nav_music);
                TextView v = text(item);
                // Single line, a marquee that repeats without end and a 220 dp cap, so a long
                // title scrolls in place instead of widening the row.
                v.setSingleLine(true);
                v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                v.setMarqueeRepeatLimit(-1);
                v.setMaxWidth(dp(220));
                if (bind) musicText = v;
                break;
            }
            case TRAFFIC_LIGHT: {
                TextView v = text(item);
                if (bind) trafficLightText = v;
                break;
            }
        }
        return item;
    }

    private ImageView icon(LinearLayout item, int res) {
        ImageView v = new ImageView(context);
        v.setImageResource(res);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Every icon is a 20 dp square, scaled to fit.
        int size = dp(20);
        item.addView(v, new LinearLayout.LayoutParams(size, size));
        return v;
    }

    private TextView text(LinearLayout item) {
        TextView v = new TextView(context);
        styleText(v);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 4 dp gap is added only after an icon, so text-only items start flush.
        lp.setMarginStart(item.getChildCount() > 0 ? dp(4) : 0);
        item.addView(v, lp);
        return v;
    }

    private void styleText(TextView v) {
        v.setTextColor(Color.WHITE);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        v.setSingleLine(true);
    }

    private void clearItemViews() {
        // Every item view is dropped here; buildItem binds again only those of the shown items.
        gpsIcon = bluetoothIcon = wifiIcon = dvrIcon = sdCardIcon = adbIcon = a11yIcon = cellularIcon = weatherIcon = null;
        weatherText = pm25Text = altitudeText = slopeText = fuelLevelText = journeyTimeText = null;
        voltageText = weekTextView = solarDateTextView = lunarDateTextView = journeyMileageText = null;
        fuelPhmText = musicText = cpuText = memoryLabel = outdoorTempText = gearText = null;
        elecText = fuelText = directionText = trafficLightText = null;
        // The music view goes with the rest, so no marquee counts as active until startMarquee
        // runs for the new view.
        marqueeActive = false;
    }

    /** Writes every kept value into the views of the row just built. */
    private void showKeptValues() {
        // setGpsAvailable only stores the value, so the icon's alpha is set here directly.
        setGpsAvailable(gpsAvailable);
        if (gpsIcon != null) gpsIcon.setAlpha(gpsAvailable ? 1f : DIM_ALPHA);
        updateBluetoothIcon(blueToothState);
        if (wifiSnapshot != null) updateSignalIcon(wifiSnapshot);
        if (weatherReading != null) updateWeatherIcon(weatherIcon, weatherText, weatherReading);
        if (pm25Text != null) setPm25Text(pm25Text, pm25Value, pm25Grade);
        updateDvrIcon(dvrRecording);
        updateSdCardIcon(sdCardPresent);
        // The cellular values are read from PhoneStateMonitor itself; this class keeps no copy of
        // them.
        updateCellularIcon(PhoneStateMonitor.INSTANCE.hasService(), PhoneStateMonitor.INSTANCE.getLevel());
        if (altitudeText != null) setAltitudeText(altitudeText, altitudeValue);
        if (slopeText != null) setSlopeText(slopeText, slopeValue);
        if (fuelLevelText != null) setFuelLevelText(fuelLevelText, fuelLevelValue);
        // setGearIndex both stores and shows, so passing the kept index only redraws it.
        setGearIndex(gearIndex);
        if (journeyTimeText != null) setJourneyTimeText(journeyTimeText, journeyTimeValue);
        if (voltageText != null) setVoltageText(voltageText, voltageValue);
        if (weekTextView != null) setWeekText(weekTextView, weekText);
        if (solarDateTextView != null) setSolarDateText(solarDateTextView, solarDateText);
        if (lunarDateTextView != null) setLunarDateText(lunarDateTextView, lunarDateText);
        if (journeyMileageText != null) setMileageText(journeyMileageText, kmValue);
        if (fuelPhmText != null) setPhmText(fuelPhmText, phmValue);
        updateElecRow();
        updateFuelRow();
        if (directionDegrees != null) updateDirection(directionDegrees);
        else if (directionText != null) directionText.setText("--");
        if (musicText != null) setMusicText(musicText, musicLabel);
        if (adbState != null) updateAdbStatus(adbState);
        if (a11yState != null) updateA11yStatus(a11yState);
        // showCpu and showMemory skip a null view, and the two calls below store and show with an
        // early return when their view is missing.
        showCpu(cpuText, cpuLabel);
        showMemory(memoryLabel, memoryText);
        setOutdoorTempValue(outdoorTempValue);
        updateTurnSignals(navigationInfo);
    }

    // ── GPS, Bluetooth, Wi-Fi, weather ──

    public ImageView getGpsIcon() {
        return gpsIcon;
    }

    public void setGpsAvailable(boolean available) {
        gpsAvailable = available;
    }

    public void setBlueToothState(BluetoothState state) {
        // A null state is kept as OFF.
        blueToothState = state == null ? BluetoothState.OFF : state;
    }

    /** Connected: full; on without a device: dimmed; off: hidden. */
    public void updateBluetoothIcon(BluetoothState state) {
        if (bluetoothIcon == null) return;
        BluetoothState s = state == null ? BluetoothState.OFF : state;
        // Example: ON but not connected gives a visible icon at 0.3 alpha.
        bluetoothIcon.setVisibility(s == BluetoothState.OFF ? View.GONE : View.VISIBLE);
        bluetoothIcon.setAlpha(s == BluetoothState.CONNECTED ? 1f : DIM_ALPHA);
    }

    public void setWifiSnapshot(WifiState snapshot) {
        wifiSnapshot = snapshot;
    }

    /** Connected: full, its image level the signal level; on without a network: dimmed; off: hidden. */
    public void updateSignalIcon(WifiState snapshot) {
        if (wifiIcon == null || snapshot == null) return;
        wifiIcon.setVisibility(snapshot.getEnabled() ? View.VISIBLE : View.GONE);
        wifiIcon.setAlpha(snapshot.getConnected() ? 1f : DIM_ALPHA);
        wifiIcon.setImageLevel(snapshot.getLevel());
    }

    public ImageView getWeatherIcon() {
        return weatherIcon;
    }

    public TextView getWeatherText() {
        return weatherText;
    }

    public void setWeatherReading(DesktopWeatherSnapshot reading) {
        weatherReading = reading;
    }

    /** The weather beside the clock: "text temperature°", hidden while nothing is known. */
    public void updateWeatherIcon(ImageView icon, TextView text, DesktopWeatherSnapshot reading) {
        if (text == null) return;
        // Missing or non-displayable data hides the text, and the icon as well when one exists.
        if (reading == null || !reading.hasDisplayableData()) {
            text.setText("");
            text.setVisibility(View.GONE);
            if (icon != null) icon.setVisibility(View.GONE);
            return;
        }
        // Example: text "Cloudy" with 18 gives "Cloudy 18°"; empty text with 18 gives "18°" with
        // no leading space.
        StringBuilder sb = new StringBuilder(reading.getWeatherText());
        if (reading.getTemperatureC() != null) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(reading.getTemperatureC()).append('°');
        }
        text.setText(sb);
        text.setVisibility(View.VISIBLE);
    }

    // ── PM2.5, DVR, SD card ──

    public Integer getPm25Value() {
        return pm25Value;
    }

    public void setPm25Value(Integer value) {
        pm25Value = value;
    }

    public Integer getPm25Grade() {
        return pm25Grade;
    }

    public void setPm25Grade(Integer grade) {
        pm25Grade = grade;
    }

    public TextView getPm25Text() {
        return pm25Text;
    }

    /** Indoor value, and the outdoor one after a slash when known; "--" while unknown. */
    public void setPm25Text(TextView view, Integer indoor, Integer outdoor) {
        if (view == null) return;
        String in = indoor == null ? "--" : String.valueOf(indoor);
        // Example: indoor 35 and outdoor 80 give "35/80"; no indoor value and outdoor 80 give
        // "--/80".
        view.setText(outdoor == null ? in : in + "/" + outdoor);
    }

    public void setDvrRecording(boolean recording) {
        dvrRecording = recording;
    }

    public void updateDvrIcon(boolean recording) {
        // Recording shows the icon in full, not recording dims it; the icon stays visible either
        // way.
        if (dvrIcon != null) dvrIcon.setAlpha(recording ? 1f : DIM_ALPHA);
    }

    public void setSdCardPresent(boolean present) {
        sdCardPresent = present;
    }

    public void updateSdCardIcon(boolean present) {
        if (sdCardIcon != null) sdCardIcon.setAlpha(present ? 1f : DIM_ALPHA);
    }

    /** In service: full, its image level the signal level; no service: dimmed. */
    public void updateCellularIcon(boolean inService, int level) {
        if (cellularIcon == null) return;
        // No service dims the icon but still sets the given level.
        cellularIcon.setAlpha(inService ? 1f : DIM_ALPHA);
        cellularIcon.setImageLevel(level);
    }

    // ── altitude, slope, engine rpm ──

    public void setAltitudeValue(Integer meters) {
        altitudeValue = meters;
    }

    public TextView getAltitudeText() {
        return altitudeText;
    }

    public void setAltitudeText(TextView view, Integer meters) {
        // Example: 120 gives "120m".
        if (view != null) view.setText(meters == null ? "--" : meters + "m");
    }

    public void setSlopeValue(Integer degrees) {
        slopeValue = degrees;
    }

    public TextView getSlopeText() {
        return slopeText;
    }

    public void setSlopeText(TextView view, Integer degrees) {
        // Example: 5 gives "5°".
        if (view != null) view.setText(degrees == null ? "--" : degrees + "°");
    }

    public void setFuelLevelValue(Integer rpm) {
        fuelLevelValue = rpm;
    }

    public TextView getFuelLevelText() {
        return fuelLevelText;
    }

    /** The engine speed in rpm; "--" when unreadable. */
    public void setFuelLevelText(TextView view, Integer rpm) {
        if (view != null) view.setText(rpm == null ? "--" : String.valueOf(rpm));
    }

    // ── gear, journey, voltage, dates ──

    /** P, R, N, D for the car's gears 1..4; any other value blanks the gear. */
    public void setGearIndex(int index) {
        gearIndex = index;
        if (gearText == null) return;
        String[] names = {"P", "R", "N", "D"};
        // Example: 3 gives names[2], "N"; 0, -1 or 5 give "--".
        gearText.setText(index >= 1 && index <= names.length ? names[index - 1] : "--");
    }

    public String getJourneyTimeValue() {
        return journeyTimeValue;
    }

    public void setJourneyTimeValue(String value) {
        journeyTimeValue = value;
    }

    public TextView getJourneyTimeText() {
        return journeyTimeText;
    }

    public void setJourneyTimeText(TextView view, String text) {
        if (view != null) view.setText(text == null ? "--" : text);
    }

    public Double getVoltageValue() {
        return voltageValue;
    }

    public void setVoltageValue(Double value) {
        voltageValue = value;
    }

    public TextView getVoltageText() {
        return voltageText;
    }

    /** The same as {@link #setVoltageText}, under the name the voltage callback uses. */
    public void showVoltage(TextView view, Double volts) {
        setVoltageText(view, volts);
    }

    public void setVoltageText(TextView view, Double volts) {
        // Locale.US fixes the decimal point whatever the device locale; example: 12.46 gives
        // "12.5V".
        if (view != null) view.setText(volts == null ? "--" : String.format(Locale.US, "%.1fV", volts));
    }

    public String getWeekText() {
        return weekText;
    }

    public void setWeekText(String text) {
        weekText = text;
    }

    public TextView getWeekTextView() {
        return weekTextView;
    }

    public void setWeekText(TextView view, String text) {
        if (view != null) view.setText(text == null ? "" : text);
    }

    public String getSolarDateText() {
        return solarDateText;
    }

    public void setSolarDateText(String text) {
        solarDateText = text;
    }

    public TextView getSolarDateTextView() {
        return solarDateTextView;
    }

    public void setSolarDateText(TextView view, String text) {
        if (view != null) view.setText(text == null ? "" : text);
    }

    public String getLunarDateText() {
        return lunarDateText;
    }

    public void setLunarDateText(String text) {
        lunarDateText = text;
    }

    public TextView getLunarDateTextView() {
        return lunarDateTextView;
    }

    public void setLunarDateText(TextView view, String text) {
        if (view != null) view.setText(text == null ? "" : text);
    }

    public Double getKmValue() {
        return kmValue;
    }

    public void setKmValue(Double km) {
        kmValue = km;
    }

    public TextView getJourneyMileageText() {
        return journeyMileageText;
    }

    public void setMileageText(TextView view, Double km) {
        // Example: 12.34 gives "12.3km".
        if (view != null) view.setText(km == null ? "--" : String.format(Locale.US, "%.1fkm", km));
    }

    public Double getPhmValue() {
        return phmValue;
    }

    public void setPhmValue(Double value) {
        phmValue = value;
    }

    public TextView getFuelPhmText() {
        return fuelPhmText;
    }

    /** Fuel use in litres per 100 km. */
    public void setPhmText(TextView view, Double value) {
        // Example: 6.04 gives "6.0L".
        if (view != null) view.setText(value == null ? "--" : String.format(Locale.US, "%.1fL", value));
    }

    public Integer getElecPercentValue() {
        return elecPercentValue;
    }

    public void setElecPercentValue(Integer value) {
        elecPercentValue = value;
    }

    public Integer getFuelPercentValue() {
        return fuelPercentValue;
    }

    public void setFuelPercentValue(Integer value) {
        fuelPercentValue = value;
    }

    public Integer getElecRangeValue() {
        return elecRangeValue;
    }

    public void setElecRangeValue(Integer value) {
        elecRangeValue = value;
    }

    public Integer getFuelRangeValue() {
        return fuelRangeValue;
    }

    public void setFuelRangeValue(Integer value) {
        fuelRangeValue = value;
    }

    /** Battery: "percent% range km". */
    public void updateElecRow() {
        if (elecText != null) elecText.setText(row(elecPercentValue, elecRangeValue));
    }

    /** Fuel: "percent% range km". */
    public void updateFuelRow() {
        if (fuelText != null) fuelText.setText(row(fuelPercentValue, fuelRangeValue));
    }

    private static String row(Integer percent, Integer rangeKm) {
        String p = percent == null ? "--" : percent + "%";
        // Example: 80 and 350 give "80% 350km"; a missing percent with no range gives "--".
        return rangeKm == null ? p : p + " " + rangeKm + "km";
    }

    public Integer getDirectionDegrees() {
        return directionDegrees;
    }

    public void setDirectionDegrees(Integer degrees) {
        directionDegrees = degrees;
    }

    /** The heading as one of eight compass points. */
    public void updateDirection(int degrees) {
        if (directionText == null) return;
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Maps any int, negatives included, to 0..359; example: -30 gives 330.
        int normalized = ((degrees % 360) + 360) % 360;
        // Adding 22 centres each 45-degree sector on its point: 330 gives 352 / 45 = 7, "NW"; 350
        // gives 372 / 45 = 8, and % 8 makes it 0, "N".
        directionText.setText(points[((normalized + 22) / 45) % 8]);
    }

    // ── music ──

    public String getMusicLabel() {
        return musicLabel;
    }

    public void setMusicLabel(String label) {
        musicLabel = label;
    }

    public TextView getMusicText() {
        return musicText;
    }

    /** The same as {@link #setMusicText}, under the name the playback callback uses. */
    public void showMusic(TextView view, String title) {
        setMusicText(view, title);
    }

    public void setMusicText(TextView view, String title) {
        if (view == null) return;
        view.setText(title == null ? "" : title);
        // A null title hides the view, while an empty one keeps it visible with no text.
        view.setVisibility(title == null ? View.GONE : View.VISIBLE);
        startMarquee();
    }

    public int getMarqueeToken() {
        return marqueeToken;
    }

    public boolean getMarqueeActive() {
        return marqueeActive;
    }

    public void setMarqueeActive(boolean active) {
        marqueeActive = active;
    }

    /** The title scrolls once laid out; a newer start makes the pending one stale. */
    private void startMarquee() {
        if (musicText == null) return;
        // A TextView marquee scrolls only while the view is selected, so clearing the selection
        // stops any scroll in progress.
        musicText.setSelected(false);
        marqueeActive = true;
        // The count goes up before posting, so the task posted here carries a number that any
        // later start makes outdated.
        marqueeToken++;
        // Posted a second later, when the new text has had time to be laid out.
        mainHandler.postDelayed(new AppListAdapter(marqueeToken, this, 13), 1_000L);
    }

    // ── ADB, accessibility, CPU, memory, outdoor temperature, traffic light ──

    public AdbState getAdbState() {
        return adbState;
    }

    public void setAdbState(AdbState state) {
        adbState = state;
    }

    public void updateAdbStatus(AdbState state) {
        // ON shows in full, CONNECTING at 0.6, and any other state, null included, at 0.3.
        if (adbIcon != null) adbIcon.setAlpha(state == AdbState.ON ? 1f : state == AdbState.CONNECTING ? 0.6f : DIM_ALPHA);
    }

    public AccessibilityState getA11yState() {
        return a11yState;
    }

    public void setA11yState(AccessibilityState state) {
        a11yState = state;
    }

    public void updateA11yStatus(AccessibilityState state) {
        if (a11yIcon != null) {
            // The same three steps as the ADB icon: full, 0.6 while connecting, otherwise 0.3.
            a11yIcon.setAlpha(state == AccessibilityState.ON ? 1f : state == AccessibilityState.CONNECTING ? 0.6f : DIM_ALPHA);
        }
    }

    public TextView getCpuText() {
        return cpuText;
    }

    public Integer getCpuLabel() {
        return cpuLabel;
    }

    public void setCpuLabel(Integer percent) {
        cpuLabel = percent;
    }

    public void setCpuValue(int percent) {
        // Stores and shows at once, unlike setCpuLabel, which only stores.
        cpuLabel = percent;
        showCpu(cpuText, cpuLabel);
    }

    public void showCpu(TextView view, Integer percent) {
        if (view != null) view.setText(percent("CPU", percent));
    }

    public TextView getMemoryLabel() {
        return memoryLabel;
    }

    public Integer getMemoryText() {
        return memoryText;
    }

    public void setMemoryText(Integer percent) {
        memoryText = percent;
    }

    public void setMemoryValue(int percent) {
        // Stores and shows at once, unlike setMemoryText, which only stores.
        memoryText = percent;
        showMemory(memoryLabel, memoryText);
    }

    public void showMemory(TextView view, Integer percent) {
        if (view != null) view.setText(percent("MEM", percent));
    }

    private static String percent(String label, Integer value) {
        // Example: "CPU" with 42 gives "CPU 42%"; with null, "CPU --".
        return label + " " + (value == null ? "--" : value + "%");
    }

    /** Outdoor temperature in °C; null or NaN shows "--". */
    public void setOutdoorTempValue(Number celsius) {
        outdoorTempValue = celsius;
        if (outdoorTempText == null) return;
        // NaN is checked as well, because Number can hold a floating value with no reading in it.
        if (celsius == null || Double.isNaN(celsius.doubleValue())) {
            outdoorTempText.setText("--℃");
        } else {
            // Math.round rounds halves up: 21.6 gives "22℃" and -3.5 gives "-3℃".
            outdoorTempText.setText(Math.round(celsius.doubleValue()) + "℃");
        }
    }

    public DeviceInfo getNavigationInfo() {
        return navigationInfo;
    }

    public void setNavigationInfo(DeviceInfo info) {
        navigationInfo = info;
    }

    /** The traffic-light countdown of the navigation: seconds left, or hidden without a result. */
    public void updateTurnSignals(DeviceInfo info) {
        if (trafficLightText == null) return;
        // Shows "--" without info, before it is ready, or in any DisplayStatus other than NONE.
        if (info == null || !info.isReady() || info.getState() != DisplayStatus.NONE) {
            trafficLightText.setText("--");
            return;
        }
        // Example: 12 seconds remaining gives "12s".
        trafficLightText.setText(info.getRemainingSeconds() + "s");
    }

    // ── sizes ──

    private int dp(int value) {
        // Converts dp to pixels with the display density and rounds; example: dp(20) at density
        // 1.5 is 30 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    private int statusBarHeight() {
        // Looks up the platform's own status-bar height resource; an id of 0 means none was found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int px = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        // A missing resource or a zero size falls back to 32 dp.
        return px > 0 ? px : dp(32);
    }
}
