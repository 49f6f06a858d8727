/*
 * Supplies the preference key names and status names that the license code reads and writes,
 * normalizes stored status text, and builds and sends signed JSON requests. deviceId hashes
 * ANDROID_ID together with the maker and model. buildSignedRequest puts that id, a millisecond
 * timestamp, a random nonce and a hash of the three into a body. putVehicleInfo can add device and
 * token fields to it. postJson sends the body and returns the reply text, or null on any failure.
 */
package app.apps

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import app.boot.ClientConfig
import app.boot.ConfigLoader
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * 授权相关的设备标识、偏好键、状态名与请求构造。
 */
object DeviceIdentity {

    /** 掩码存放的偏好键（原始字节不在本源码中）。 */
    @JvmField val encodedFlagKey = ByteArray(6)

    // ---- 偏好键 ----
    fun activatedKey() = "license_activated"
    fun boundDeviceKey() = "license_bound_device"
    fun memberNoKey() = "member_no"
    fun activeKey() = "member_status_active"
    fun statusKey() = "member_status"
    fun expiresAtKey() = "member_status_expires_at"
    fun messageKey() = "member_status_message"
    fun memberTypeKey() = "member_type"
    fun membershipEnabledKey() = "membership_enabled"
    fun activationCodeEnabledKey() = "activation_code_enabled"
    fun scanPayEnabledKey() = "scan_pay_enabled"
    fun autoTrialEnabledKey() = "auto_trial_enabled"
    fun lastSyncTimeKey() = "member_last_sync_time"
    fun lastSuccessAtKey() = "member_last_success_at"
    fun memberActiveKey() = "member_trial_active"
    fun memberExpiresAtKey() = "member_trial_expires_at"
    fun trialDaysKey() = "member_trial_days"
    fun trialPendingKey() = "member_trial_pending"
    fun trialGrantedKey() = "member_trial_granted"
    fun skipAutoTrialKey() = "member_skip_auto_trial"
    fun disclaimerFlagKey() = "member_disclaimer_shown"
    fun disclaimerAcceptedKey() = "member_disclaimer_accepted"
    /**
     * These two are other names for the scan-pay and membership keys, so reads and writes through
     * either name use the same preference.
     */
    fun payEnabledKey() = scanPayEnabledKey()
    fun payVisibleKey() = membershipEnabledKey()

    // ---- 会员状态名 ----
    fun activeStatus() = "active"
    /**
     * These are compared with normalizeType output, so they must stay lower-case; noneStatus is
     * also what resolveChannelName stores for an empty status.
     */
    fun expiredStatus() = "expired"
    fun revokedStatus() = "revoked"
    fun noneStatus() = "none"
    fun excludedMemberType() = "blocked"

    /** 统一为去空白的小写形式，null 与 "null" 视为空串。 */
    fun normalizeType(value: String?): String {
        // Example: " Active " becomes "active", "NULL" becomes "" after lowercasing, and null
        // becomes "".
        val text = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return if (text == "null") "" else text
    }

    /** 写入偏好的状态名：空状态记为 none。 */
    fun resolveChannelName(status: String?): String = normalizeType(status).ifEmpty { noneStatus() }

    /** 旧版本写入的状态名（大小写、空白不一）统一为规范形式。 */
    fun migratePreferences(prefs: SharedPreferences) {
        // Nothing is written when no status is stored. A stored " Expired" is rewritten as
        // "expired", and an empty one as "none". An already normalized status causes no write.
        val raw = prefs.getString(statusKey(), null) ?: return
        val normalized = resolveChannelName(raw)
        if (normalized != raw) {
            prefs.edit().putString(statusKey(), normalized).apply()
        }
    }

    fun migrate(prefs: SharedPreferences) = migratePreferences(prefs)

    /** 本机设备标识：ANDROID_ID 的 SHA-256 摘要；取不到时为 null。 */
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String? {
        // Any exception while reading the setting gives an empty id, and so a null result.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim().orEmpty()
        if (androidId.isEmpty()) return null
        // Maker and model are joined to the id with "|" before hashing, so the same id on a
        // different model gives a different value.
        return sha256(androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL)
    }

    /**
     * The digest is lower-case hex with two digits per byte, so the result is always 64
     * characters; %02x prints negative bytes as their unsigned value.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * 请求体：device_id、ts（毫秒）、nonce 与三者的 SHA-256 摘要 sign；无设备标识时为 null。
     */
    fun buildSignedRequest(context: Context): JSONObject? {
        val deviceId = deviceId(context) ?: return null
        val ts = System.currentTimeMillis()
        // The nonce is 32 hex characters, made fresh for every request.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        // sign is the hash of the same three values joined by "|", with no other input.
        return JSONObject()
            .put("device_id", deviceId)
            .put("ts", ts)
            .put("nonce", nonce)
            .put("sign", sha256("$deviceId|$ts|$nonce"))
    }

    /** 需要时附上车辆信息与客户端令牌；未给配置而给了 context 时自行读取配置。 */
    fun putVehicleInfo(body: JSONObject, include: Boolean, context: Context?, config: ClientConfig?) {
        if (!include) return
        // A config that is passed in is used as is. Otherwise one is loaded from context. A load
        // failure or a null context leaves no token.
        val resolved = config ?: context?.let { runCatching { ConfigLoader.instance.load(it) }.getOrNull() }
        body.put("brand", Build.MANUFACTURER ?: "")
        body.put("vehicle_model", Build.MODEL ?: "")
        // Once include is true, brand and model are always added; the token is added only when it
        // is not blank.
        resolved?.token?.takeIf { it.isNotBlank() }?.let { body.put("token", it) }
    }

    /** POST JSON，返回应答正文；地址无效、网络失败或非 2xx 时为 null。 */
    fun postJson(url: String, body: JSONObject): String? = runCatching {
        // Any exception becomes null through runCatching: a bad URL, a network error, or the
        // platform refusing network use on the main thread. Callers therefore need a worker
        // thread.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Returning from runCatching here still runs the finally block, so the connection is
            // closed on every path.
            if (connection.responseCode !in 200..299) return@runCatching null
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}
