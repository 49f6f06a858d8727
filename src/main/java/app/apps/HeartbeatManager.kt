/*
 * Sends a signed status request to a server, parses the reply, and stores membership, feature-flag
 * and trial state in the preferences from LanguageManager.defaultInstance. sendHeartbeat builds
 * and posts the body, then hands the text to parseResponse. parseResponse either keeps the cached
 * state, writes the new membership through applyMembership, or writes only flags through
 * saveSettings; each of these paths ends in syncState and returns a MembershipSnapshot. Every
 * method that reads preferences here first calls DeviceIdentity.migratePreferences.
 * inFlightRequests and loginRefreshCooldownUntilMs link applyLoginResult to parseResponse, so that
 * a heartbeat arriving during or just after a login does not overwrite the login result with an
 * invalid membership.
 */
package app.apps

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.boot.ClientConfig
import app.boot.ConfigLoader
import app.boot.LanguageManager
import app.launcher.control.MainThreadTask
import app.log.Logger
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * 心跳上报管理器
 */
object HeartbeatManager {

    /**
     * Counts login results being applied. applyLoginResult increments it and endRequest decrements
     * it without going below zero. While it is positive, parseResponse skips any membership block
     * that isMembershipValid rejects.
     */
    val inFlightRequests = AtomicInteger(0)
    @Volatile
    private var loginRefreshCooldownUntilMs: Long = 0L

    /**
     * 若解锁状态与调用前记录的不一致，则同步状态。
     */
    fun syncState(context: Context, wasUnlocked: Boolean) {
        // Compares the current unlock state with the value captured before preferences were
        // written. The UI refresh through BackgroundRefresher runs only when that state changed,
        // so heartbeats that change nothing trigger no refresh.
        if (LicenseManager.isAppUnlocked(context) == wasUnlocked) {
            return
        }
        BackgroundRefresher.syncStateOnMain(context)
    }

    /**
     * Returns null only when there is no stored status and no usable member number. Otherwise it
     * rebuilds a snapshot from stored values. Missing flags default to membership and activation
     * code enabled, scan pay disabled, and an empty message.
     */
    fun readCachedStatus(context: Context): MembershipSnapshot? {
        val prefs = LanguageManager.defaultInstance.getPrefs(context)
        DeviceIdentity.migratePreferences(prefs)
        // normalizeMemberNo turns blank, "null" and "—" into null, so placeholder values never
        // count as a member number.
        val memberNo = normalizeMemberNo(prefs.getString(DeviceIdentity.memberNoKey(), null))
        if (!prefs.contains(DeviceIdentity.statusKey()) && memberNo == null) {
            return null
        }
        return MembershipSnapshot(
            active = prefs.getBoolean(DeviceIdentity.activeKey(), false),
            status = DeviceIdentity.normalizeType(prefs.getString(DeviceIdentity.statusKey(), null)),
            expiresAt = prefs.getString(DeviceIdentity.expiresAtKey(), null),
            message = prefs.getString(DeviceIdentity.messageKey(), "") ?: "",
            memberNo = memberNo,
            membershipEnabled = prefs.getBoolean(DeviceIdentity.membershipEnabledKey(), true),
            activationCodeEnabled = prefs.getBoolean(DeviceIdentity.activationCodeEnabledKey(), true),
            scanPayEnabled = prefs.getBoolean(DeviceIdentity.scanPayEnabledKey(), false),
        )
    }

    /**
     * updateAndGet floors the count at zero, so surplus calls cannot drive it negative.
     */
    fun endRequest(failed: Boolean) {
        inFlightRequests.updateAndGet { current -> if (current > 0) current - 1 else 0 }
        if (failed) {
            // A failed request opens a 45-second window. For example, a failure at elapsed time
            // 100_000 ms blocks until 145_000 ms. applyLoginResult always passes true, so every
            // login result opens this window.
            loginRefreshCooldownUntilMs = SystemClock.elapsedRealtime() + LOGIN_REFRESH_FAILURE_COOLDOWN_MS
        }
    }

    /**
     * A device counts as activated if the activated flag was ever set or a usable member number is
     * stored.
     */
    fun isActivated(context: Context): Boolean {
        val prefs = LanguageManager.defaultInstance.getPrefs(context)
        DeviceIdentity.migratePreferences(prefs)
        return prefs.getBoolean(DeviceIdentity.activatedKey(), false) ||
            normalizeMemberNo(prefs.getString(DeviceIdentity.memberNoKey(), null)) != null
    }

    /**
     * 上报心跳并解析响应
     *
     * @param includeVehicleInfo 是否包含车辆信息
     * @param loadedConfig 调用方已读取的配置，可为 null
     */
    fun sendHeartbeat(
        context: Context,
        includeVehicleInfo: Boolean,
        loadedConfig: ClientConfig?
    ): MembershipSnapshot? {
        // 提前记录激活状态，供后续决策
        val activated = isActivated(context)

        // If the signed request cannot be built, the method returns null before any network call
        // is made.
        val body = DeviceIdentity.buildSignedRequest(context) ?: return null

        // 仅在需要车辆信息且调用方未提供配置时传入 context，由其自行读取配置
        DeviceIdentity.putVehicleInfo(
            body,
            includeVehicleInfo,
            if (includeVehicleInfo && loadedConfig == null) context else null,
            if (includeVehicleInfo) loadedConfig else null,
        )

        val pkg = context.packageName
        // When packageName is blank, the method sends a 23-byte string decoded by unmask instead.
        val safePkg = if (pkg.isBlank()) unmask(LicenseManager.encodedBlock10, 23) else pkg
        body.put("package_name", safePkg)

        // 携带本地 App 版本号
        val appVersionCode = try {
            // On API 33 and above it uses the PackageInfoFlags overload; older releases use the
            // deprecated int-flags overload.
            val pi = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // From API 28 it reads longVersionCode and narrows it to Int; earlier releases read
            // versionCode.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                pi.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package cannot be found, it reports version code 0 instead of failing the
            // heartbeat.
            0
        }
        body.put("app_version_code", appVersionCode)
        // The version name is read in a separate call. Any exception or a null name results in an
        // empty string.
        val appVersionName = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }.getOrDefault("")
        body.put("app_version_name", appVersionName)
        // 屏幕最小宽度 dp
        body.put(
            "screen_tier",
            context.resources.configuration.smallestScreenWidthDp.toString()
        )
        body.put("android_version", android.os.Build.VERSION.RELEASE ?: "")
        body.put("model", android.os.Build.MODEL ?: "")

        // The endpoint is joined from two unmask results of 27 and 18 bytes.
        val url = unmask(LicenseManager.encodedBlock01, 27) + unmask(LicenseManager.encodedBlock04, 18)
        val responseText = DeviceIdentity.postJson(url, body)
        // A null or blank reply is logged to both logcat and Logger, and the method returns null,
        // so no state is changed.
        if (responseText.isNullOrBlank()) {
            Log.w("AppHoutaiHeartbeat", "empty heartbeat response")
            Logger.warn("AppHoutaiHeartbeat", "empty heartbeat response")
            return null
        }

        // JSON or storage errors inside parseResponse are logged and become null. The trial logic
        // in also runs only when a snapshot came back.
        return runCatching { parseResponse(context, responseText) }
            .onFailure {
                Log.w("AppHoutaiHeartbeat", "parse heartbeat fail", it)
                Logger.warn("AppHoutaiHeartbeat: parse heartbeat fail", it)
            }
            .getOrNull()
            ?.also {
                val appCtx = context.applicationContext
                // The automatic trial is attempted only for devices that were activated before
                // this request. The flag must be unset, the integrity check must pass, and both
                // auto-renew and the saved flag must be set.
                if (activated) {
                    val prefs = LanguageManager.defaultInstance.getPrefs(appCtx.applicationContext)
                    DeviceIdentity.migratePreferences(prefs)
                    if (!prefs.getBoolean(DeviceIdentity.skipAutoTrialKey(), false)) {
                        if (LicenseVerifier.instance.verifyIntegrity(appCtx)) {
                            if (LicenseManager.isAutoRenewEnabled(appCtx) && LicenseManager.readSavedFlag(appCtx)) {

                                // An already active membership clears any pending trial. Otherwise
                                // a trial is tried only when isTrialExpired is false and
                                // canStartTrial allows it.
                                if (LicenseManager.isMembershipActive(appCtx)) {
                                    MembershipStore.clearTrialPending(appCtx)
                                } else if (!MembershipStore.isTrialExpired(appCtx) && MembershipStore.canStartTrial(appCtx)) {
                                    // compareAndSet lets only one concurrent heartbeat start a
                                    // trial attempt. The finally block releases the lock even
                                    // after an exception, so later heartbeats can retry.
                                    if (MembershipStore.trialStartLock.compareAndSet(false, true)) {
                                        try {
                                            val trialResult = MembershipStore.queryMembership(appCtx)
                                            // queryMembership returns a pair. The trial is counted
                                            // as granted only if first is true and isTrialExpired
                                            // now reports true. Otherwise second is logged as the
                                            // failure reason.
                                            if (trialResult.first && MembershipStore.isTrialExpired(appCtx)) {
                                                val appCtx2 = appCtx.applicationContext
                                                val task = MainThreadTask(appCtx2, 1)
                                                val mainLooper = Looper.getMainLooper()
                                                // MainThreadTask runs inline when already on the
                                                // main looper; otherwise it is posted to a
                                                // main-thread Handler.
                                                if (Looper.myLooper() == mainLooper) {
                                                    task.run()
                                                } else {
                                                    Handler(mainLooper).post(task)
                                                }
                                                BackgroundRefresher.syncStateOnMain(appCtx)
                                                MembershipPrompter.grantFirstRunTrial(appCtx)
                                            } else {
                                                Logger.warn("AppHoutaiHeartbeat", "老用户自动试用失败：${trialResult.second}")
                                            }
                                        } finally {
                                            MembershipStore.trialStartLock.set(false)
                                        }
                                    }
                                }
                            }
                        } else {
                            // A failed verifyIntegrity check leads straight to
                            // LicenseManager.exitOnTamper, and no trial is attempted.
                            LicenseManager.exitOnTamper()
                        }
                    }
                }
            }
    }

    /** 两组掩码逐字节异或得到 8 字节密钥，再与数据循环异或解出 UTF-8 文本 */
    private fun unmask(data: ByteArray, length: Int): String {
        // encodedBlock20 and encodedBlock21 must each hold at least 8 bytes, and data must hold at
        // least length bytes; otherwise indexing throws.
        val key = ByteArray(8) { i ->
            (LicenseManager.encodedBlock20[i].toInt() xor LicenseManager.encodedBlock21[i].toInt()).toByte()
        }
        // The key repeats every 8 bytes. For example, byte 9 is XORed with key[1].
        val out = ByteArray(length) { i -> (data[i].toInt() xor key[i % 8].toInt()).toByte() }
        return String(out, Charsets.UTF_8)
    }

    /**
     * Sets the permanent activated flag and binds the device. From then on isActivated returns
     * true even without a member number.
     */
    fun markActivated(context: Context) {
        val prefs = LanguageManager.defaultInstance.getPrefs(context)
        DeviceIdentity.migratePreferences(prefs)
        prefs.edit().putBoolean(DeviceIdentity.activatedKey(), true).apply()
        LicenseManager.bindDevice(context)
    }

    /**
     * Checks run in order. An active trial under either spelling wins. Then expired, revoked, none
     * or blank status fails. Then a past expiry fails. Anything left is valid if status is active
     * or the active flag is true. For example, a future expiry with status "x" and active:true
     * counts as valid.
     */
    fun isMembershipValid(membership: JSONObject): Boolean {
        if (membership.optBoolean("trial_active", false) || membership.optBoolean("trialActive", false)) return true
        val status = DeviceIdentity.normalizeType(membership.optString("status"))
        if (status == DeviceIdentity.expiredStatus() ||
            status == DeviceIdentity.revokedStatus() ||
            status == DeviceIdentity.noneStatus() ||
            status.isBlank()
        ) return false

        // The snake_case key is read first and the camelCase key second. A literal "null" is
        // treated as no expiry.
        val expiryRaw = membership.optString("expires_at").trim()
            .ifBlank { membership.optString("expiresAt") }
            .trim()
            .takeIf { it.isNotEmpty() && it != "null" }

        if (expiryRaw.isNullOrEmpty()) {
            // 无过期时间：status 为有效状态或 active 为真时视为有效
            return status == DeviceIdentity.activeStatus() || membership.optBoolean("active", false)
        }

        // An expiry that cannot be parsed is treated like a missing one.
        val expiryMillis = LicenseManager.parseExpiryMillis(expiryRaw) ?: return status == DeviceIdentity.activeStatus() || membership.optBoolean("active", false)
        // Expiry is compared with server-calibrated time, not the raw device clock.
        if (LicenseManager.currentServerTimeMillis() > expiryMillis) {
            return false
        }

        return status == DeviceIdentity.activeStatus() || membership.optBoolean("active", false)
    }

    /**
     * 激活码规范化：去除空白与各类“横线”，兼容不同输入法/系统标点
     */
    fun normalizeActivationCode(raw: String): String {
        // For example, " AB12 - cd34 " becomes "AB12cd34". Letter case is kept.
        val trimmed = raw.trim()
        val noSpaces = Pattern.compile("\\s+").matcher(trimmed).replaceAll("")
        return noSpaces
            .replace("-", "")
            .replace("－", "")
            .replace("—", "")
            .replace("–", "")
    }

    /**
     * 解析 optBoolean 风格的布尔值，兼容 1/0、"1"/"0"、true/false 等。
     */
    fun optFlag(default: Boolean, members: JSONObject, key: String): Boolean {
        // A missing key returns the default. A present but unrecognised string returns false, not
        // the default. For example, 2 gives true, 0.5 truncates to 0 and gives false, "Yes " gives
        // true, and "maybe" gives false.
        if (!members.has(key)) return default
        val value = members.opt(key)
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().lowercase(Locale.ROOT) in setOf("1", "true", "yes", "on")
            else -> members.optBoolean(key, default)
        }
    }

    fun parseResponse(context: Context, responseText: String): MembershipSnapshot? {
        val root = JSONObject(responseText)
        val ok = root.optBoolean("ok", false)
        // A reply without ok:true is logged and yields null, and no stored state is touched.
        if (!ok) {
            Log.w(
                "AppHoutaiHeartbeat",
                "heartbeat not ok: ${root.optString("message")}"
            )
            Logger.warn("AppHoutaiHeartbeat", "心跳未成功：${root.optString("message")}")
            return null
        }
        // 用服务端返回的 serverTime 校准时间
        val wasUnlocked = LicenseManager.isAppUnlocked(context)
        val callStartElapsed = SystemClock.elapsedRealtime()
        run {
            val rawTime = root.opt("serverTime")
            when (rawTime) {
                is Number -> {
                    // 数值型 serverTime 按秒处理，转换为毫秒后赋给 serverClockBase
                    val serverEpochSeconds = rawTime.toLong()
                    // A numeric serverTime is read as seconds. For example, 1000 sets the base to
                    // 1_000_000 ms, paired with the current elapsedRealtime. Zero or negative
                    // values are ignored.
                    if (serverEpochSeconds > 0) {
                        LicenseManager.serverClockBase = serverEpochSeconds * 1000L
                        LicenseManager.serverClockElapsedAt = SystemClock.elapsedRealtime()
                    }
                }
                is String -> {
                    // A numeric string is passed unchanged to updateServerTime. Non-numeric
                    // strings and other types leave the clock as it was.
                    rawTime.trim().toLongOrNull()?.let { LicenseManager.updateServerTime(it) }
                }
            }
        }
        val membershipEnabled = optFlag(true, root, "membershipEnabled")
        val activationCodeEnabled = optFlag(true, root, "activationCodeEnabled")
        val scanPayEnabled = optFlag(false, root, "scanPayEnabled")
        // trialDays is kept only in 1..30, so 0 or 45 become null. Auto-trial is on when the days
        // are valid or the flag is set. The stored trial length falls back to 3 when only the flag
        // was given.
        val effectiveTrialDays = root.optInt("trialDays", 0).takeIf { it in 1..30 }
        val autoTrialEnabled = effectiveTrialDays != null || optFlag(false, root, "autoTrialEnabled")
        if (effectiveTrialDays != null || autoTrialEnabled) {
            MembershipStore.setTrialDays(context, effectiveTrialDays ?: 3)
        }
        run {
            val prefs = LanguageManager.defaultInstance.getPrefs(context)
            DeviceIdentity.migratePreferences(prefs)
            // The auto-trial flag is stored before any branch runs, so it persists even on the
            // skip path.
            prefs.edit().putBoolean(DeviceIdentity.autoTrialEnabledKey(), autoTrialEnabled).apply()
        }
        run {
            val memberNoResolved = normalizeMemberNo(root.optString("memberNo"))
            val membershipRaw = root.optJSONObject("membership")
            // Skips only when all of these hold: a membership object is present; the cooldown is
            // active or a login is in flight; a login is in flight, a membership is active, or
            // isTrialExpired is true; and isMembershipValid rejects the object. For example, 10 s
            // after a login, an expired membership in the response is ignored and the cached state
            // is returned.
            if (membershipRaw != null && (loginRefreshCooldownUntilMs > SystemClock.elapsedRealtime() || inFlightRequests.get() > 0) && (inFlightRequests.get() > 0 || LicenseManager.isMembershipActive(context) || MembershipStore.isTrialExpired(context)) && membershipRaw.let { !isMembershipValid(it) }) {
                Logger.warn("HeartbeatManager", "skip stale membership during login refresh")
                saveSettings(context, membershipEnabled, activationCodeEnabled, scanPayEnabled, autoTrialEnabled, memberNoResolved)
                syncState(context, wasUnlocked)
                return readCachedStatus(context)
            }
            // Outside that window, or when the membership is valid, the server's membership
            // replaces the stored one.
            if (membershipRaw != null) {
                return applyMembership(
                    context,
                    membershipRaw,
                    memberNoResolved,
                    membershipEnabled,
                    activationCodeEnabled,
                    scanPayEnabled,
                    autoTrialEnabled,
                    wasUnlocked
                )
            } else if (memberNoResolved != null) {
                // With no membership object but a member number, only flags and the number are
                // stored. If nothing is cached, a fallback snapshot with status none is returned.
                saveSettings(context, membershipEnabled, activationCodeEnabled, scanPayEnabled, autoTrialEnabled, memberNoResolved)
                syncState(context, wasUnlocked)
                return readCachedStatus(context)
                    ?: MembershipSnapshot(
                        active = false,
                        status = DeviceIdentity.noneStatus(),
                        expiresAt = null,
                        message = "",
                        memberNo = memberNoResolved,
                        membershipEnabled = membershipEnabled,
                        activationCodeEnabled = activationCodeEnabled,
                        scanPayEnabled = scanPayEnabled,
                    )
            } else {
                // Passing null keeps any stored member number, because saveSettings falls back to
                // the stored value.
                saveSettings(context, membershipEnabled, activationCodeEnabled, scanPayEnabled, autoTrialEnabled, null)
                syncState(context, wasUnlocked)
                return readCachedStatus(context)
                    ?: MembershipSnapshot(
                        active = false,
                        status = DeviceIdentity.noneStatus(),
                        expiresAt = null,
                        message = "",
                        memberNo = null,
                        membershipEnabled = membershipEnabled,
                        activationCodeEnabled = activationCodeEnabled,
                        scanPayEnabled = scanPayEnabled,
                    )
            }
        }
    }

    fun saveSettings(
        context: Context,
        membershipEnabled: Boolean,
        activationCodeEnabled: Boolean,
        scanPayEnabled: Boolean,
        autoTrialEnabled: Boolean,
        memberNo: String?,
    ) {
        val prefs = LanguageManager.defaultInstance.getPrefs(context)
        DeviceIdentity.migratePreferences(prefs)
        // A null argument keeps the stored number. This method never writes the active, status or
        // expiry keys.
        val resolvedMemberNo = memberNo ?: normalizeMemberNo(prefs.getString(DeviceIdentity.memberNoKey(), null))
        val editor = prefs.edit()
            .putBoolean(DeviceIdentity.membershipEnabledKey(), membershipEnabled)
            .putBoolean(DeviceIdentity.activationCodeEnabledKey(), activationCodeEnabled)
            .putBoolean(DeviceIdentity.scanPayEnabledKey(), scanPayEnabled)
            .putBoolean(DeviceIdentity.autoTrialEnabledKey(), autoTrialEnabled)
            .putLong(DeviceIdentity.lastSyncTimeKey(), System.currentTimeMillis())
        if (resolvedMemberNo != null) {
            editor.putString(DeviceIdentity.memberNoKey(), resolvedMemberNo)
        }
        editor.apply()
        LicenseManager.bindDevice(context)
    }

    /** 本地预写为已激活状态 */
    fun saveTrialStart(context: Context, memberNo: String?) {
        // Writes an active status locally, before the server confirms it, and captures the unlock
        // state first so the change is reported.
        val wasUnlocked = LicenseManager.isAppUnlocked(context)
        val prefs = LanguageManager.defaultInstance.getPrefs(context)
        DeviceIdentity.migratePreferences(prefs)
        val resolvedMemberNo = memberNo ?: normalizeMemberNo(prefs.getString(DeviceIdentity.memberNoKey(), null))
        val editor = prefs.edit()
            .putBoolean(DeviceIdentity.activeKey(), true)
            .putString(DeviceIdentity.statusKey(), DeviceIdentity.resolveChannelName(DeviceIdentity.activeStatus()))
            .putLong(DeviceIdentity.lastSyncTimeKey(), System.currentTimeMillis())
        if (resolvedMemberNo != null) {
            editor.putString(DeviceIdentity.memberNoKey(), resolvedMemberNo)
        }
        // 已缓存的过期时间仍有效时保留，否则移除
        val cachedExpiry = prefs.getString(DeviceIdentity.expiresAtKey(), null)
        val cachedExpiryMillis = LicenseManager.parseExpiryMillis(cachedExpiry)
        // The cached expiry is kept only if it parses and is still in the future by server time.
        // Unparseable or past values are removed.
        if (cachedExpiry.isNullOrBlank() || cachedExpiryMillis == null || LicenseManager.currentServerTimeMillis() > cachedExpiryMillis) {
            editor.remove(DeviceIdentity.expiresAtKey())
        }
        editor.apply()
        LicenseManager.bindDevice(context)
        syncState(context, wasUnlocked)
    }

    /**
     * For example, "  NULL " becomes null, and " 123 " becomes "123".
     */
    fun normalizeMemberNo(value: String?): String? {
        val normalized = value?.trim().orEmpty()
        return normalized.takeUnless { it.isEmpty() || it.equals("null", ignoreCase = true) || it == "—" }
    }

    fun applyMembership(
        context: Context,
        membership: JSONObject,
        originalMemberNo: String?,
        membershipEnabled: Boolean,
        activationCodeEnabled: Boolean,
        scanPayEnabled: Boolean,
        autoTrialEnabled: Boolean,
        wasUnlocked: Boolean,
    ): MembershipSnapshot {
        val topMemberNo = normalizeMemberNo(membership.optString("member_no"))
        val nestedMemberNo = normalizeMemberNo(membership.optString("memberNo"))
        val prefs = LanguageManager.defaultInstance.getPrefs(context)
        DeviceIdentity.migratePreferences(prefs)
        // Member number precedence is the argument, then member_no, then memberNo, then the stored
        // value.
        val memberNo = originalMemberNo ?: topMemberNo ?: nestedMemberNo ?: normalizeMemberNo(prefs.getString(DeviceIdentity.memberNoKey(), null))
        val active = membership.optBoolean("active", false)
        val status = DeviceIdentity.normalizeType(membership.optString("status"))

        val expiresAt = membership.optString("expires_at").trim()
            .ifBlank { membership.optString("expiresAt") }
            .trim()
            .takeIf { it.isNotEmpty() && it != "null" }

        val message = membership.optString("message").trim()

        // The snapshot reflects the server values, not what was previously stored.
        val status2 = MembershipSnapshot(
            active = active,
            status = status,
            expiresAt = expiresAt,
            message = message,
            memberNo = memberNo,
            membershipEnabled = membershipEnabled,
            activationCodeEnabled = activationCodeEnabled,
            scanPayEnabled = scanPayEnabled,
        )

        // Everything is written whether or not the membership is valid; callers decide validity
        // before calling. A null expiresAt passed to putString removes the stored expiry.
        prefs.edit()
            .putBoolean(DeviceIdentity.activeKey(), active)
            .putString(DeviceIdentity.statusKey(), DeviceIdentity.resolveChannelName(status))
            .putString(DeviceIdentity.expiresAtKey(), expiresAt)
            .putString(DeviceIdentity.messageKey(), message)
            .putBoolean(DeviceIdentity.membershipEnabledKey(), membershipEnabled)
            .putBoolean(DeviceIdentity.activationCodeEnabledKey(), activationCodeEnabled)
            .putBoolean(DeviceIdentity.scanPayEnabledKey(), scanPayEnabled)
            .putBoolean(DeviceIdentity.autoTrialEnabledKey(), autoTrialEnabled)
            .putLong(DeviceIdentity.lastSyncTimeKey(), System.currentTimeMillis())
            .apply {
                // The member number is written only when known, so a stored number is never
                // cleared here.
                if (memberNo != null) putString(DeviceIdentity.memberNoKey(), memberNo)
            }
            .apply()

        // 同步试用信息到 MembershipStore
        val trialUsed = membership.optBoolean("trial_used", false)
            || membership.optBoolean("trialUsed", false)
        // Trial flags and expiry accept both snake_case and camelCase keys. A blank or "null"
        // expiry becomes null.
        val trialActiveRaw = membership.optBoolean("trial_active", false)
            || membership.optBoolean("trialActive", false)
        val trialExpiresRaw = membership.optString("trial_expires_at")
            .ifBlank { membership.optString("trialExpiresAt") }
            .trim()
            .let { if (it.isEmpty() || it == "null") null else it }
        MembershipStore.saveMembershipResult(context, trialUsed, trialActiveRaw, trialExpiresRaw, false)
        LicenseManager.bindDevice(context)
        // syncState runs after all writes, so the unlock comparison sees the new state.
        syncState(context, wasUnlocked)

        return status2
    }

    fun applyMembership(
        context: Context,
        membership: JSONObject,
        originalMemberNo: String?,
        membershipEnabled: Boolean,
        activationCodeEnabled: Boolean,
        scanPayEnabled: Boolean,
        autoTrialEnabled: Boolean,
    ) {
        // This overload captures the unlock state itself and discards the snapshot, for callers
        // that have not read it beforehand.
        val wasUnlocked = LicenseManager.isAppUnlocked(context)
        applyMembership(
            context,
            membership,
            originalMemberNo,
            membershipEnabled,
            activationCodeEnabled,
            scanPayEnabled,
            autoTrialEnabled,
            wasUnlocked
        )
    }

    fun fetchHeartbeat(context: Context): MembershipSnapshot? {
        val app = context.applicationContext
        // Vehicle info is included only for activated devices. With a null config, putVehicleInfo
        // gets the context and loads the config itself.
        return sendHeartbeat(
            app,
            includeVehicleInfo = isActivated(app),
            loadedConfig = null
        )
    }

    fun getActivationState(context: Context): ActivationState {
        val app = context.applicationContext
        // 先读取一次配置并复用，传给 sendHeartbeat
        val config = ConfigLoader.instance.load(app)
        // Without a stored token, the method returns NotActivated and makes no network call.
        if (config.token.isNullOrBlank()) {
            return ActivationState.NotActivated
        }

        // Captured before markActivated, because after that call isActivated is always true.
        val wasNotActivated = !isActivated(app)
        // A null heartbeat result, from a network, parse or ok:false failure, maps to Unknown, and
        // the device is not marked activated.
        val response = sendHeartbeat(
            app,
            includeVehicleInfo = true,
            loadedConfig = config
        ) ?: return ActivationState.Unknown

        markActivated(app)
        if (wasNotActivated) {
            // 首次激活且无会员、无试用时写入标记，心跳中据此跳过自动试用
            val ctx = app.applicationContext
            // The skip marker also requires auto-renew and the saved flag to be set.
            if (LicenseManager.isAutoRenewEnabled(ctx) && LicenseManager.readSavedFlag(ctx) && !(LicenseManager.isMembershipActive(ctx) || MembershipStore.isTrialExpired(
                    ctx
                ))
            ) {
                val prefs = LanguageManager.defaultInstance.getPrefs(ctx)
                DeviceIdentity.migratePreferences(prefs)
                prefs.edit()
                    .putBoolean(DeviceIdentity.skipAutoTrialKey(), true)
                    .apply()
            }
        }
        val persisted = readCachedStatus(app)
        // The stored snapshot is preferred over the response, which matters when parseResponse
        // kept cached values.
        return SnapshotOk(persisted ?: response)
    }

    /**
     * 落地登录/激活结果：会员信息有效时直接写入，否则本地预写为已激活，并在已激活时补发一次心跳。
     */
    fun applyLoginResult(context: Context, memberNo: String?, membership: JSONObject?) {
        // Incremented before any write, so a heartbeat parsed at the same time skips an invalid
        // membership.
        inFlightRequests.incrementAndGet()
        try {
            val prefs = LanguageManager.defaultInstance.getPrefs(context)
            DeviceIdentity.migratePreferences(prefs)
            val membershipEnabled = prefs.getBoolean(DeviceIdentity.membershipEnabledKey(), true)
            val activationCodeEnabled = prefs.getBoolean(DeviceIdentity.activationCodeEnabledKey(), true)
            val scanPayEnabled = prefs.getBoolean(DeviceIdentity.scanPayEnabledKey(), false)
            val autoTrialEnabled = prefs.getBoolean(DeviceIdentity.autoTrialEnabledKey(), false)
            val resolvedMemberNo = normalizeMemberNo(memberNo)
                ?: normalizeMemberNo(membership?.optString("member_no"))
                ?: normalizeMemberNo(membership?.optString("memberNo"))
            // A valid membership is stored directly. Otherwise a local active state is written
            // and, for activated devices, a heartbeat is sent to refresh it.
            if (membership != null && isMembershipValid(membership)) {
                applyMembership(
                    context,
                    membership,
                    resolvedMemberNo,
                    membershipEnabled,
                    activationCodeEnabled,
                    scanPayEnabled,
                    autoTrialEnabled
                )
            } else {
                saveTrialStart(context, resolvedMemberNo)
                if (isActivated(context)) {
                    // The counter is still positive here, so this heartbeat's parseResponse cannot
                    // replace the local active state with an invalid membership.
                    runCatching { sendHeartbeat(context, true, null) }
                        .onFailure { Logger.warn("AppHoutaiHeartbeat: heartbeat after login fail", it) }
                }
            }
        } catch (e: Throwable) {
            // Any error is logged and not rethrown.
            Logger.warn("AppHoutaiHeartbeat: apply login result fail", e)
        } finally {
            // Always runs, so the counter is released and the 45-second window starts even after
            // success.
            endRequest(true)
        }
    }

    /** 当前是否有可用的网络连接（无权限或查询失败时视为离线）。 */
    fun isOnline(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // A network without the INTERNET capability, or no active network at all, counts as
        // offline.
        caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(false)

    /**
     * Length of the window that endRequest opens after a failed request.
     */
    private const val LOGIN_REFRESH_FAILURE_COOLDOWN_MS = 45_000L
}
