/*
 * Runs a membership refresh on a worker thread and delivers the result on the main thread.
 * refreshAsync first checks PendingTasks.isReady; if that fails, it syncs state and answers at
 * once. Otherwise it starts a daemon thread running ProbeTask kind 0, which posts a DeferredTask
 * kind 0 through mainHandler, and that task calls syncStateOnMain before the callback.
 * cachedUnlocked is shared by every caller, so MainThreadTask runs only when the unlocked result
 * differs from the last one seen.
 */
package app.apps

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.boot.LanguageManager
import app.boot.PendingTasks
import app.launcher.control.MainThreadTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 会员状态后台刷新入口，只暴露 [refreshAsync]。
 */
object BackgroundRefresher {
    @JvmField
    var appContext: Context? = null

    // 上次同步到主线程的解锁状态，未变化时跳过
    @Volatile
    @JvmField
    var cachedUnlocked: Boolean? = null

    @JvmField
    val refreshing = AtomicBoolean(false)

    /**
     * Bound to the main looper. ProbeTask posts its result here, which is why the refreshAsync
     * callback ends up on the main thread in the success path.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    val sharedLock = RefreshLock()

    /** 解锁状态变化时在主线程执行一次同步任务。 */
    @JvmStatic
    fun syncStateOnMain(context: Context) {
        val applicationContext = context.applicationContext
        val unlocked = LicenseManager.isAppUnlocked(applicationContext)
        val cached = cachedUnlocked
        // While the cache is null the task always runs. After that it runs only on a change: with
        // true cached and true read it returns, and with false read it stores false and runs.
        if (cached != null && cached == unlocked) {
            return
        }
        // Stored before the task runs or is posted. Two calls with the same new value therefore
        // trigger the task only once.
        cachedUnlocked = unlocked
        val task = MainThreadTask(applicationContext.applicationContext, 1)
        val mainLooper = Looper.getMainLooper()
        // On the main thread the task runs synchronously. From any other thread it is posted and
        // runs later.
        if (Looper.myLooper() == mainLooper) {
            task.run()
        } else {
            Handler(mainLooper).post(task)
        }
    }

    /**
     * 异步触发一次会员状态刷新。
     * @param callback 主线程回调
     */
    @JvmStatic
    fun refreshAsync(context: Context, callback: (Boolean, MembershipSnapshot?) -> Unit) {
        val app = context.applicationContext

        if (!PendingTasks.isReady()) {
            syncStateOnMain(app)
            // In this path the callback runs synchronously on the caller's thread and gets null,
            // not a cached snapshot.
            callback.invoke(false, null)
            return
        }

        val prefs: SharedPreferences = LanguageManager.prefs(app)
        DeviceIdentity.migratePreferences(prefs)
        prefs.getLong(DeviceIdentity.lastSuccessAtKey(), 0L)

        try {
            val t = Thread(ProbeTask(app, callback), "AppHoutaiRefresh")
            t.isDaemon = true
            t.start()
        } catch (e: Throwable) {
            Log.w("AppHoutaiBoot", "refresh enqueue failed", e)
            syncStateOnMain(app)
            // If the thread cannot be started, the callback still fires on the caller's thread,
            // with the cached status in place of a fresh snapshot.
            callback.invoke(false, HeartbeatManager.readCachedStatus(app))
        }
    }
}
