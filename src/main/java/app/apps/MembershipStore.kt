/*
 * Stores membership and trial state in the shared preferences and checks it before a trial may
 * start. saveMembershipResult writes the active flag, the expiry in millis and the last sync time,
 * and may clear the pending-trial flag. canStartTrial and isTrialExpired read those values back.
 * queryMembership runs those checks before sending a server request through SwitchTask. The
 * refreshing flag keeps requests from overlapping, and HeartbeatManager's in-flight counter is
 * adjusted around each request.
 */
package app.apps

import android.content.Context
import android.os.SystemClock
import app.boot.ConfigLoader
import app.boot.LanguageManager
import app.launcher.task.SwitchTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 会员试用与会员状态管理。
 */
object MembershipStore {
    /**
     * Held true only while queryMembership's request is running. A concurrent caller gets the busy
     * message instead.
     */
    private val refreshing = AtomicBoolean(false)
    val trialStartLock = AtomicBoolean(false)

    /**
     * When hasExpireAt is set and the parsed expiry is positive, active is forced to true and the
     * expiry is stored. In every other case the expiry is stored as 0 and active comes from the
     * argument. For example, hasExpireAt true, an unparseable expiresAt and active false store
     * active=false with expiry 0.
     */
    fun saveMembershipResult(
        context: Context,
        active: Boolean,
        hasExpireAt: Boolean,
        expiresAt: String?,
        markSuccess: Boolean
    ) {
        val appContext = context.applicationContext
        val expireMillis = LicenseManager.parseExpiryMillis(expiresAt)
        val prefs = LanguageManager.defaultInstance.getPrefs(appContext)
        DeviceIdentity.migratePreferences(prefs)
        prefs.edit().apply {
            if (hasExpireAt) {
                if (expireMillis != null && expireMillis > 0L) {
                    putBoolean(DeviceIdentity.memberActiveKey(), true)
                    putLong(DeviceIdentity.memberExpiresAtKey(), expireMillis)
                } else {
                    putLong(DeviceIdentity.memberExpiresAtKey(), 0L)
                    putBoolean(DeviceIdentity.memberActiveKey(), active)
                }
            } else {
                putLong(DeviceIdentity.memberExpiresAtKey(), 0L)
                putBoolean(DeviceIdentity.memberActiveKey(), active)
            }
            // The sync time is stamped on every save, whichever branch ran.
            putLong(DeviceIdentity.lastSyncTimeKey(), System.currentTimeMillis())
            apply()
        }
        if (markSuccess) {
            LicenseManager.bindDevice(appContext)
        }
        // Pending is cleared only for a positive parsed expiry, or for active when there is no
        // expiry. So active true with an unparseable expiry stores active but keeps the pending
        // flag.
        val shouldClearTrialPending = if (hasExpireAt) {
            expireMillis != null && expireMillis > 0L
        } else {
            active
        }
        if (shouldClearTrialPending) {
            clearTrialPending(appContext)
        }
    }

    /**
     * All checks must pass, in this order: activated, device bound and matching, member type not
     * the excluded one, membership not expired, isTrialExpired false, and no active member flag.
     */
    fun canStartTrial(context: Context): Boolean {
        if (!HeartbeatManager.isActivated(context)) {
            return false
        }
        if (!LicenseManager.hasBoundDevice(context) || !LicenseManager.isBoundToDevice(context)) {
            return false
        }
        val appContext = context.applicationContext
        val prefs = LanguageManager.defaultInstance.getPrefs(appContext)
        DeviceIdentity.migratePreferences(prefs)
        if (DeviceIdentity.normalizeType(prefs.getString(DeviceIdentity.memberTypeKey(), null))
            == DeviceIdentity.excludedMemberType()) {
            return false
        }
        if (LicenseManager.isMembershipExpired(context)) {
            return false
        }
        if (isTrialExpired(context)) {
            return false
        }
        if (prefs.getBoolean(DeviceIdentity.memberActiveKey(), false)) {
            return false
        }
        return true
    }

    fun clearTrialPending(context: Context) {
        val appContext = context.applicationContext
        val prefs = LanguageManager.defaultInstance.getPrefs(appContext)
        DeviceIdentity.migratePreferences(prefs)
        prefs.edit()
            .putBoolean(DeviceIdentity.trialPendingKey(), false)
            .apply()
    }


    fun getTrialDays(context: Context): Int {
        val appContext = context.applicationContext
        val prefs = LanguageManager.defaultInstance.getPrefs(appContext)
        DeviceIdentity.migratePreferences(prefs)
        // A missing value defaults to 3. Stored values are clamped, so 0 reads as 1 and 45 as 30.
        var rawDays = prefs.getInt(DeviceIdentity.trialDaysKey(), 3)
        return rawDays.coerceIn(1, 30)
    }

    fun getExpiresAt(context: Context): Long {
        val appContext = context.applicationContext
        val prefs = LanguageManager.defaultInstance.getPrefs(appContext)
        DeviceIdentity.migratePreferences(prefs)
        return prefs.getLong(DeviceIdentity.memberExpiresAtKey(), 0L)
    }

    /**
     * Returns true while the corrected current time is at or before the stored expiry, and false
     * when no expiry is stored. With a server clock base, the current time is that base plus the
     * elapsed realtime since it was taken, so device clock changes do not affect it. For example,
     * base 1,000,000 taken at elapsed 5,000, with elapsed now 65,000, gives 1,060,000.
     */
    fun isTrialExpired(context: Context): Boolean {
        val expiresAt = getExpiresAt(context)
        if (expiresAt <= 0L) return false
        val internetTime = LicenseManager.serverClockBase
        val corrected = if (internetTime <= 0L) {
            System.currentTimeMillis()
        } else {
            SystemClock.elapsedRealtime() - LicenseManager.serverClockElapsedAt + internetTime
        }
        return corrected <= expiresAt
    }

    /**
     * Returns a success flag and a message. When isTrialExpired is true, this returns success and
     * clears pending without contacting the server.
     */
    fun queryMembership(context: Context): Pair<Boolean, String?> {
        val appContext = context.applicationContext
        if (refreshing.get()) {
            return Pair(false,appContext.getString(2131821243))
        }
        if (!HeartbeatManager.isActivated(appContext)) {
            return Pair(false,appContext.getString(2131821250))
        }
        if (isTrialExpired(appContext)) {
            clearTrialPending(appContext)
            return Pair(true,appContext.getString(2131821249))
        }
        if (!canStartTrial(appContext)) {
            return Pair(false,appContext.getString(2131821246))
        }
        val clientConfig = ConfigLoader.load(appContext)
        if (clientConfig.serverUrl.isNullOrBlank()) {
            return Pair(false, appContext.getString(2131821251))
        }
        // The earlier get() only skips work early. This compareAndSet ensures that two callers who
        // both passed it cannot both start a request.
        if (!refreshing.compareAndSet(false, true)) {
            return Pair(false,appContext.getString(2131821243))
        }

        try {
            val verifyTask = SwitchTask(appContext, 8, clientConfig)
            // Incremented before invoke. endRequest runs on both success and throw, so the
            // counter stays balanced.
            HeartbeatManager.inFlightRequests.incrementAndGet()
            val result: Pair<Boolean, String?>
            try {
                @Suppress("UNCHECKED_CAST")
                result = verifyTask.invoke() as Pair<Boolean, String?>
            } catch (e: Throwable) {
                HeartbeatManager.endRequest(false)
                throw e
            }
            HeartbeatManager.endRequest(result.first)
            return result
        } finally {
            // Reset in finally, so a thrown request does not leave later queries stuck on the busy
            // message.
            refreshing.set(false)
        }
    }

    /**
     * Clamped on write as well as on read, so stored values stay within 1..30.
     */
    fun setTrialDays(context: Context, days: Int) {
        val appContext = context.applicationContext
        val prefs = LanguageManager.defaultInstance.getPrefs(appContext)
        DeviceIdentity.migratePreferences(prefs)
        prefs.edit()
            .putInt(DeviceIdentity.trialDaysKey(), days.coerceIn(1, 30))
            .apply()
    }
}
