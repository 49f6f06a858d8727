/*
 * Decides from saved preferences whether the app is unlocked, and runs the pay requests.
 * isAppUnlocked combines HeartbeatManager's activation state and a device binding that must match
 * DeviceIdentity.deviceId. When membership is enabled, it also needs the cached member status and
 * expiry to be valid. It records its result in LicenseCache and remembers the application context
 * that resetLicense later clears preferences through. Expiry checks use currentServerTimeMillis,
 * which follows the last server time given to updateServerTime. The three pay requests each post a
 * signed DeviceIdentity body to serverUrl and block on the network.
 */
package app.apps

import android.app.Activity
import android.content.Context
import android.os.Process
import android.os.SystemClock
import app.boot.LanguageManager
import app.license.LicenseCache
import app.license.LicenseGate
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.R
import org.json.JSONArray
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.system.exitProcess

/**
 * 授权与会员解锁判断：激活、设备绑定、会员/试用有效期（以服务端时间为准）、支付订单。
 *
 * 掩码数据块（服务器地址、错误码、偏好键）未随本源码提供：全零块解不出任何地址，
 * 因此依赖它们的请求（心跳、试用）不会发出，判断一律按未通过处理。
 */
object LicenseManager {

    /** 授权客户端（激活码、支付）的服务器地址来自此系统属性；未设置时不发请求。 */
    const val SERVER_URL_PROPERTY = "qiangu.license.url"

    // ---- 掩码数据块（原始字节不在本源码中） ----
    @JvmField val encodedBlock01 = ByteArray(27)
    @JvmField val encodedBlock04 = ByteArray(18)
    @JvmField val encodedBlock10 = ByteArray(23)
    @JvmField val encodedBlock20 = ByteArray(8)
    @JvmField val encodedBlock21 = ByteArray(8)
    @JvmField val keyLeft = ByteArray(8)
    @JvmField val keyRight = ByteArray(8)
    @JvmField val encodedUrlHead = ByteArray(27)
    @JvmField val encodedUrlTail = ByteArray(14)
    @JvmField val errorKey = ByteArray(8)
    @JvmField val encodedErrorCode = ByteArray(19)
    @JvmField val encodingKey = ByteArray(8)
    @JvmField val encodedError = ByteArray(19)
    @JvmField val flagKeyMask = ByteArray(8)
    @JvmField val flagKeyPad = ByteArray(8)

    // ---- 服务端时钟：服务端时间基准及取得它时的开机时长 ----
    @Volatile @JvmField var serverClockBase: Long = 0L
    /**
     * This is the boot-clock reading taken when serverClockBase was set. Both fields are written
     * together by updateServerTime and zeroed by resetLicense; a zero base means that no server
     * time is known.
     */
    @Volatile @JvmField var serverClockElapsedAt: Long = 0L

    /**
     * This is set by every isAppUnlocked call. Until then, resetLicense has no context to reach
     * the preferences through.
     */
    @Volatile private var appContext: Context? = null

    /**
     * The value is empty when the property is unset, and every request method then returns its
     * failure result without touching the network.
     */
    fun serverUrl(): String = System.getProperty(SERVER_URL_PROPERTY).orEmpty().trim()

    /** 以服务端时间校准；小于 10^12 的值按秒处理。 */
    fun updateServerTime(serverTime: Long) {
        if (serverTime <= 0L) return
        // A value below 10^12 is taken as seconds: 5_000 becomes 5_000_000 ms. A value of 10^12 or
        // more is kept as milliseconds.
        serverClockBase = if (serverTime < 1_000_000_000_000L) serverTime * 1000L else serverTime
        // The base is paired with the monotonic boot clock, which changing the device time does
        // not move.
        serverClockElapsedAt = SystemClock.elapsedRealtime()
    }

    /** 有服务端基准时不受设备时钟修改影响。 */
    fun currentServerTimeMillis(): Long {
        val base = serverClockBase
        if (base <= 0L) return System.currentTimeMillis()
        // The time elapsed since calibration is added. Example: base 5_000_000 recorded at elapsed
        // 100_000 and read at elapsed 160_000 gives 5_060_000. The fields live only in memory, so
        // a new process uses the device clock until the next calibration.
        return SystemClock.elapsedRealtime() - serverClockElapsedAt + base
    }

    /** 支持秒/毫秒时间戳与 yyyy-MM-dd[ HH:mm:ss] / ISO 形式（无时区时按东八区）。 */
    fun parseExpiryMillis(raw: String?): Long? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty() || text.equals("null", ignoreCase = true)) return null
        // Numeric text follows the same seconds-or-milliseconds rule as updateServerTime.
        text.toLongOrNull()?.let { return if (it < 1_000_000_000_000L) it * 1000L else it }
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        )
        // DateFormat.parse(String) accepts a leading match and ignores the rest, so the order of
        // patterns matters. Offset and full-time patterns are tried first; otherwise text with a
        // time would parse as midnight of its day. The first pattern that parses wins. Non-lenient
        // parsing rejects out-of-range fields.
        for (pattern in patterns) {
            val format = SimpleDateFormat(pattern, Locale.ROOT)
            // This zone applies only when the text has no offset; the XXX patterns take the offset
            // from the text.
            format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            format.isLenient = false
            try {
                return format.parse(text)?.time
            } catch (_: ParseException) {
            }
        }
        return null
    }

    /**
     * Every access runs the status migration, which writes only when the stored status is not yet
     * normalized.
     */
    private fun prefs(context: Context) =
        LanguageManager.defaultInstance.getPrefs(context).also { DeviceIdentity.migratePreferences(it) }

    fun isActivated(context: Context): Boolean = HeartbeatManager.isActivated(context)

    /** 会员功能是否开启（服务端 membershipEnabled）。 */
    fun isAutoRenewEnabled(context: Context): Boolean =
        prefs(context).getBoolean(DeviceIdentity.membershipEnabledKey(), true)

    /** 服务端保存的自动试用开关（autoTrialEnabled）。 */
    fun readSavedFlag(context: Context): Boolean =
        prefs(context).getBoolean(DeviceIdentity.autoTrialEnabledKey(), false)

    fun bindDevice(context: Context) {
        // Without a device id nothing is saved, so hasBoundDevice and isBoundToDevice stay false.
        val deviceId = DeviceIdentity.deviceId(context) ?: return
        prefs(context).edit().putString(DeviceIdentity.boundDeviceKey(), deviceId).apply()
    }

    fun hasBoundDevice(context: Context): Boolean =
        !prefs(context).getString(DeviceIdentity.boundDeviceKey(), null).isNullOrBlank()

    /** 保存的绑定与本机设备标识一致（防止拷贝授权数据到其他设备）。 */
    fun isBoundToDevice(context: Context): Boolean {
        val bound = prefs(context).getString(DeviceIdentity.boundDeviceKey(), null)
        // A null device id never matches, because the saved binding must be non-blank.
        return !bound.isNullOrBlank() && bound == DeviceIdentity.deviceId(context)
    }

    private fun cachedExpiryPassed(context: Context): Boolean {
        // A missing or unparsable expiry counts as not passed, so a member without an expiry date
        // stays active.
        val expiry = parseExpiryMillis(prefs(context).getString(DeviceIdentity.expiresAtKey(), null)) ?: return false
        return currentServerTimeMillis() > expiry
    }

    fun isMembershipActive(context: Context): Boolean {
        val p = prefs(context)
        // All three must hold: the active flag, the status "active" after normalization, and an
        // expiry that has not passed.
        if (!p.getBoolean(DeviceIdentity.activeKey(), false)) return false
        if (DeviceIdentity.normalizeType(p.getString(DeviceIdentity.statusKey(), null)) != DeviceIdentity.activeStatus()) return false
        return !cachedExpiryPassed(context)
    }

    fun isMembershipExpired(context: Context): Boolean {
        val status = DeviceIdentity.normalizeType(prefs(context).getString(DeviceIdentity.statusKey(), null))
        // Any one of these is enough. A passed expiry counts even while the status still reads
        // "active".
        return status == DeviceIdentity.expiredStatus() || status == DeviceIdentity.revokedStatus() || cachedExpiryPassed(context)
    }

    /** 未激活或绑定不属于本机。 */
    fun isLicenseLapsed(context: Context): Boolean = !isActivated(context) || !isBoundToDevice(context)

    /** 已激活且绑定本机；会员功能开启时还需会员或试用在有效期内。 */
    fun isAppUnlocked(context: Context): Boolean {
        val app = context.applicationContext ?: context
        // The context is stored so that resetLicense can reach the preferences later.
        appContext = app
        // Example: a device that is activated and bound, with membership disabled, is unlocked
        // whatever its member status. With membership enabled, it also needs isMembershipActive or
        // MembershipStore.isTrialExpired to return true.
        val unlocked = !isLicenseLapsed(app) &&
            (!isAutoRenewEnabled(app) || isMembershipActive(app) || MembershipStore.isTrialExpired(app))
        // markLocked fires only when a previously true result turns false; the first check in a
        // process just records its result.
        if (LicenseCache.primary == true && !unlocked) LicenseGate.markLocked()
        LicenseCache.primary = unlocked
        // This records when the check ran, on the boot clock.
        LicenseCache.secondary = SystemClock.elapsedRealtime()
        return unlocked
    }

    fun isActive(context: Context): Boolean = isAppUnlocked(context)

    /**
     * The package check runs first, and && stops there when it fails, so isAppUnlocked and its
     * cache update are skipped.
     */
    fun isAllowed(context: Context): Boolean = LicenseVerifier.isAllowed(context) && isAppUnlocked(context)

    fun resolveLicenseStatus(context: Context): FormatKind {
        val status = DeviceIdentity.normalizeType(prefs(context).getString(DeviceIdentity.statusKey(), null))
        // The order decides overlaps: revoked wins even when the unlock conditions hold, and
        // lapsed comes before expired. Calling isAppUnlocked here also updates LicenseCache.
        return when {
            status == DeviceIdentity.revokedStatus() -> FormatKind.DISABLED
            isAppUnlocked(context) -> FormatKind.UNLOCKED
            isLicenseLapsed(context) -> FormatKind.NOT_ACTIVATED
            isMembershipExpired(context) -> FormatKind.EXPIRED
            else -> FormatKind.LOCKED
        }
    }

    fun getStatusMessageId(context: Context): Int = when (resolveLicenseStatus(context)) {
        FormatKind.DISABLED -> R.string.membership_disabled_message
        FormatKind.NOT_ACTIVATED -> R.string.membership_activation_message
        FormatKind.EXPIRED -> R.string.membership_status_expired
        FormatKind.UNLOCKED -> R.string.membership_active_message
        FormatKind.LOCKED -> R.string.membership_status_inactive
    }

    fun getStatusMessage(context: Context): String = context.getString(getStatusMessageId(context))

    /**
     * 已解锁时执行 [action] 并返回 true；否则（在界面上）弹出试用/激活/会员提示，解锁后再执行，返回 false。
     */
    fun runWithLicenseCheck(context: Context, action: Function0<*>): Boolean {
        // The action runs synchronously on the caller's thread.
        if (isAppUnlocked(context)) {
            action.invoke()
            return true
        }
        // Only a live HostActivity gets the dialog; with any other context the action never runs.
        // The method returns false even if the dialog runs the action later.
        val host = context as? HostActivity
        if (host != null && !host.isFinishing && !host.isDestroyed) {
            MembershipPrompter.showTrialDialog(host) { action.invoke() }
        }
        return false
    }

    fun requestIfNeeded(activity: Activity, action: Function0<*>): Boolean = runWithLicenseCheck(activity, action)

    fun confirm(context: Context, action: Function0<*>): Boolean = runWithLicenseCheck(context, action)

    /** 校验失败：立即结束进程。 */
    fun exitOnTamper() {
        Process.killProcess(Process.myPid())
        exitProcess(10)
    }

    /** 服务端要求重置：清除本机激活、绑定与会员缓存。 */
    fun resetLicense() {
        // The clock is cleared first, so expiry checks fall back to the device time.
        serverClockBase = 0L
        serverClockElapsedAt = 0L
        LicenseCache.clear()
        // Without an earlier isAppUnlocked call, only the clock and LicenseCache are cleared, and
        // no sync runs.
        val app = appContext ?: return
        val p = prefs(app)
        // Only these keys go. Settings such as the membership switches, trial days and disclaimer
        // flags are kept.
        p.edit()
            .remove(DeviceIdentity.activatedKey())
            .remove(DeviceIdentity.activeKey())
            .remove(DeviceIdentity.statusKey())
            .remove(DeviceIdentity.expiresAtKey())
            .remove(DeviceIdentity.memberNoKey())
            .remove(DeviceIdentity.boundDeviceKey())
            .remove(DeviceIdentity.memberActiveKey())
            .remove(DeviceIdentity.memberExpiresAtKey())
            .apply()
        // The sync runs after apply(). SharedPreferences updates its in-memory values at once, so
        // the sync already sees the removals.
        BackgroundRefresher.syncStateOnMain(app)
    }

    /**
     * 为 [packageCode] 下单并取得支付二维码。first 为下单结果，失败时为 null，second 为错误信息。
     * 请求：签名请求体 + {"action":"pay_create","package_code","screen_id"}，POST 至 [serverUrl]。
     */
    fun requestPayQrCode(screenId: Int, context: Context, packageCode: String): Pair<PayCreateResult?, String?> {
        val url = serverUrl()
        val body = DeviceIdentity.buildSignedRequest(context)
        // A missing URL or device id gives the generic failure without any network use.
        if (url.isEmpty() || body == null) return Pair(null, context.getString(R.string.activation_request_failed))
        body.put("action", "pay_create")
        body.put("package_code", packageCode)
        body.put("screen_id", screenId)
        val text = DeviceIdentity.postJson(url, body)
            ?: return Pair(null, context.getString(R.string.activation_request_failed))
        return runCatching {
            val json = JSONObject(text)
            if (!json.optBoolean("ok", false)) {
                // The server's own message is shown when it is not blank.
                return@runCatching Pair(null, json.optString("message").ifBlank { context.getString(R.string.activation_request_failed) })
            }
            // The order fields may be nested under "order" or sit at the top level of the reply.
            val order = json.optJSONObject("order") ?: json
            val tradeNo = order.optString("out_trade_no")
            val qrCode = order.optString("qr_code")
            // Both the trade number and the QR code are required; either one blank fails the whole
            // request.
            if (tradeNo.isBlank() || qrCode.isBlank()) {
                return@runCatching Pair(null, context.getString(R.string.activation_request_failed))
            }
            Pair(
                PayCreateResult(
                    outTradeNo = tradeNo,
                    qrCode = qrCode,
                    amountYuan = order.optString("amount_yuan").takeIf { it.isNotBlank() && it != "null" },
                    packageTitle = order.optString("package_title").takeIf { it.isNotBlank() && it != "null" },
                    days = order.optInt("days", 0),
                    payType = order.optInt("pay_type", 0),
                    listPriceYuan = order.optString("list_price_yuan"),
                    payHint = order.optString("pay_hint"),
                    expireMinutes = order.optInt("expire_minutes", 0),
                ),
                null,
            )
        }.getOrElse { Pair(null, context.getString(R.string.activation_request_failed)) }
    }

    /**
     * The pay packages on offer (TaskRunnable kind 7 shows them). fetched is false when no answer
     * came, valid false when the answer did not parse or was refused.
     * Request: signed body + {"action":"pay_packages"}, POST to [serverUrl].
     */
    fun requestPayPackages(context: Context): PayPackagesResult {
        // This is the result when nothing was fetched: no URL, no device id or no reply.
        val none = PayPackagesResult(false, false, emptyList(), emptyMap(), null, 0, false, false)
        val url = serverUrl()
        val body = DeviceIdentity.buildSignedRequest(context)
        if (url.isEmpty() || body == null) return none
        body.put("action", "pay_packages")
        val text = DeviceIdentity.postJson(url, body) ?: return none
        return runCatching {
            val json = JSONObject(text)
            // The server answered but refused: fetched is true and valid is false.
            if (!json.optBoolean("ok", false)) return@runCatching none.copy(fetched = true)
            val now = currentServerTimeMillis()
            val list = json.optJSONArray("packages") ?: JSONArray()
            val packages = ArrayList<PayPackage>()
            val expiries = LinkedHashMap<String, Long>()
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                // getString throws when an entry has no code. runCatching then turns the whole
                // reply into fetched-but-invalid, so one bad entry drops every package.
                val code = item.getString("code")
                val endsAt = item.optLong("expires_at", 0L)
                // Only a positive expiry is stored, keyed by code. A repeated code overwrites the
                // earlier expiry.
                if (endsAt > 0L) expiries[code] = endsAt
                packages.add(PayPackage(code, item.optString("title").takeIf { it.isNotBlank() }, item.optInt("days", 0),
                    item.optString("price_yuan").takeIf { it.isNotBlank() }, ((endsAt - now + 86_399_999L) / 86_400_000L).toInt()))
            }
            val types = json.optJSONArray("pay_types")
            // A missing pay_types array gives null rather than an empty list. default_pay_type
            // falls back to 1.
            PayPackagesResult(true, true, packages, expiries, types?.let { t -> (0 until t.length()).map { t.getInt(it) } },
                json.optInt("default_pay_type", 1), json.optBoolean("monitor_online", false), json.optBoolean("monitor_configured", false))
        }.getOrElse { none.copy(fetched = true) }
    }

    /**
     * 查询订单是否已支付。second 仅在服务端明确回答 ok 且 paid 时为 true；first 为服务端信息。
     * 请求：签名请求体 + {"action":"pay_query","out_trade_no"}，POST 至 [serverUrl]。
     */
    fun checkOrderPaid(context: Context, orderId: String): Pair<String?, Boolean> {
        val url = serverUrl()
        val body = DeviceIdentity.buildSignedRequest(context)
        if (url.isEmpty() || body == null) return Pair(null, false)
        body.put("action", "pay_query")
        body.put("out_trade_no", orderId)
        val text = DeviceIdentity.postJson(url, body) ?: return Pair(null, false)
        return runCatching {
            val json = JSONObject(text)
            // The message is "" when the reply has none. Any JSON error gives (null, false).
            Pair(json.optString("message"), json.optBoolean("ok", false) && json.optBoolean("paid", false))
        }.getOrDefault(Pair(null, false))
    }
}

/** Vehicle automation runs only while the app is unlocked. */
fun isAutomationUnlocked(context: Context): Boolean = LicenseManager.isAppUnlocked(context)
