package app.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.PopupWindow
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.apps.LicenseManager
import app.cache.BarSpaceInstance
import app.enums.EnumEntryList
import app.launcher.ActivityLauncher
import app.launcher.ui.ToastHelper
import app.statusbar.SensorType
import app.util.LauncherUtils
import java.util.Locale

/** One row of the hub's permission page: a permission and whether it is granted. */
data class PermissionState(val type: PermissionType, val status: PermissionStatus)

/**
 * Permission checks of the settings hub, the status-bar cover's item, space and order store, and
 * small shared state (foreground app, the popup attached to the desktop).
 */
object PermissionUtils {
    private const val TAG = "PermissionUtils"
    private const val PREFS = "launcher_prefs"
    private const val COVER_ORDER_KEY = "status_bar_cover_order"
    private const val COVER_SPACES_KEY = "status_bar_cover_spaces"

    /** Key under which the phone-state prompt is recorded once asked. */
    const val promptKey = "status_bar_phone_perm_asked"

    /** The popup shown over the desktop and the attach listener that dismisses it with its view. */
    @JvmStatic var activePopup: PopupWindow? = null
    @JvmStatic var attachedView: View? = null
    @JvmStatic var attachListener: View.OnAttachStateChangeListener? = null

    /** The package in the foreground, as the accessibility service last reported it. */
    @Volatile @JvmStatic var foregroundPackage: String? = null

    val foregroundPkg: String? get() = foregroundPackage

    /** The about notice for the current UI language. */
    @JvmStatic var aboutNoticeUrl = "http://127.0.0.1:8080/notice"

    @JvmStatic
    fun currentLanguage(): String = aboutNoticeUrl + "?lang=" + Locale.getDefault().language

    // EnumEntryList is internal; the plain JVM names keep these callable from Java.
    @JvmStatic @JvmName("enumEntries")
    internal fun <E : Enum<E>> enumEntries(values: Array<E>): EnumEntryList<E> = EnumEntryList(values)

    @JvmStatic @JvmName("entriesOf")
    internal fun <E : Enum<E>> entriesOf(values: Array<E>): EnumEntryList<E> = EnumEntryList(values)

    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun loadDrawable(context: Context, resId: Int): Drawable? = AppCompatResources.getDrawable(context, resId)

    fun getDrawable(context: Context, resId: Int): Drawable? = loadDrawable(context, resId)

    fun loadForeground(context: Context, resId: Int): Drawable? = loadDrawable(context, resId)?.mutate()

    /** The state of every permission the hub lists. */
    fun loadStates(context: Context): List<PermissionState> = PermissionType.values().map { type ->
        PermissionState(type, if (isTypeGranted(context, type)) PermissionStatus.ON else PermissionStatus.OFF)
    }

    private fun isTypeGranted(context: Context, type: PermissionType): Boolean = when (type) {
        PermissionType.OVERLAY -> Settings.canDrawOverlays(context)
        PermissionType.WRITE_SECURE_SETTINGS -> isGranted(context, Manifest.permission.WRITE_SECURE_SETTINGS)
        PermissionType.LOCATION -> isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        PermissionType.NOTIFICATIONS ->
            NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
        PermissionType.ALL_FILES -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        PermissionType.MICROPHONE -> isGranted(context, Manifest.permission.RECORD_AUDIO)
        PermissionType.PHONE -> isGranted(context, Manifest.permission.READ_PHONE_STATE)
        PermissionType.BLUETOOTH -> Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
    }

    /** Opens a settings screen; false (and [failureLog] logged) when no screen takes the intent. */
    fun openSettings(activity: Activity, intent: Intent, failureLog: String): Boolean = try {
        activity.startActivity(intent)
        true
    } catch (e: Exception) {
        Log.w(TAG, failureLog, e)
        false
    }

    /** Tells that [target] cannot be opened here, naming it after [label]. */
    fun showBlockedMessage(context: Context, anchor: View, label: String, target: String) {
        ToastHelper.show(anchor.context ?: context, "$label\n$target", true)
    }

    // ---- the status-bar cover: item visibility, spaces and order ----

    /** Whether status item [type] is shown: its own choice while the cover is on and unlocked. */
    fun isSensorEnabled(context: Context, type: SensorType): Boolean {
        if (!LicenseManager.isAppUnlocked(context) ||
            !LauncherUtils.getBooleanPref(0, context, PREFS, "status_bar_cover_enabled", false)
        ) {
            return type.isDefaultVisible
        }
        ActivityLauncher.initLauncher(context)
        return prefs(context).getBoolean(
            ActivityLauncher.prefixedKey(context, "status_bar_cover_item_visible_${type.prefKey}"),
            type.isDefaultVisible
        )
    }

    fun isItemEnabled(context: Context, type: SensorType): Boolean = isSensorEnabled(context, type)

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The key of the stored cover order for the current screen orientation. */
    fun orderKey(context: Context): String = ActivityLauncher.scopedKey(context, COVER_ORDER_KEY)

    /** The status-bar cover's slot keys, item keys and "spc_<id>" spaces, left to right. */
    fun loadOrder(context: Context): List<String> =
        prefs(context).getString(orderKey(context), null)
            ?.split(',')?.filter { it.isNotBlank() }
            ?: emptyList()

    fun saveOrder(context: Context, order: List<String>) {
        prefs(context).edit().putString(orderKey(context), order.joinToString(",")).apply()
    }

    fun loadCoverOrder(context: Context): List<String> = loadOrder(context)

    fun saveCoverOrder(context: Context, order: List<String>) = saveOrder(context, order)

    fun saveSlotOrder(context: Context, order: List<String>) = saveOrder(context, order)

    /** Where a newly shown item goes in [order]: after every slot already there. */
    fun insertIndex(context: Context, order: List<String>): Int = order.size

    /** The spacer slots of the status-bar cover, stored as "id:widthDp" entries. */
    internal fun loadSpaces(context: Context): List<BarSpaceInstance> =
        prefs(context).getString(ActivityLauncher.scopedKey(context, COVER_SPACES_KEY), null)
            ?.split(',')
            ?.mapNotNull { entry ->
                val parts = entry.split(':')
                val width = parts.getOrNull(1)?.toIntOrNull()
                if (parts[0].isBlank() || width == null) null else BarSpaceInstance(parts[0], width)
            }
            ?: emptyList()

    internal fun saveSpaces(context: Context, spaces: List<BarSpaceInstance>) {
        prefs(context).edit()
            .putString(
                ActivityLauncher.scopedKey(context, COVER_SPACES_KEY),
                spaces.joinToString(",") { "${it.id}:${it.widthDp}" }
            )
            .apply()
    }

    internal fun getSpaces(context: Context): List<BarSpaceInstance> = loadSpaces(context)

    /** The spacer slots the status-bar cover holds (the count the space editor shows). */
    internal fun getGrantedPermissions(context: Context): List<BarSpaceInstance> = loadSpaces(context)
}
