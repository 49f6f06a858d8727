/*
 * Casts an app onto the car's instrument-cluster display and pulls it back. It switches the
 * cluster window through the AutoContainer service, then places the app's task on the cluster
 * display. project and retract are the entry points, and both pass window codes to send. send
 * tries reflection on the system service object, then a raw binder transaction, then a shell
 * service call, and stops at the first that succeeds. Shell work goes through runAdb and needs the
 * local ADB connection, and the sleeps and polling block the calling thread.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.view.Display
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider
import app.boot.AdbStateNotifier
import app.log.Logger
import app.pip.PipShellHelper
import app.widget.CheckBoxHelper
import java.util.Locale

/**
 * 仪表导航投屏：经 AutoContainer 服务的 sendInfo(1000, code, "") 开关仪表窗口。
 *
 * 送令降级链：
 *   1. 反射系统服务对象的 sendInfo(1000, code, "")
 *   2. ServiceManager.getService(name).transact(2, [Parcel])（AutoContainer + auto_container 双试）
 *   3. adb service call <name> 2 i32 1000 i32 <code> s16 ""（AutoContainer + auto_container 双试）
 * openFull 先发 code 16，等仪表展示屏出现后再发 code 35；code 18 关窗。
 *
 * 应用投到仪表：传了 [component] 时先在仪表屏直接启动它，不成再用 adb move-stack 挪应用的任务。
 */
object InstrumentCastOemSend {

    private const val SERVICE = "AutoContainer"
    private const val SERVICE_ALT = "auto_container"

    private const val WAIT_AFTER_WINDOW_MS = 2000L

    /** 两个服务名依次尝试。 */
    private val SERVICES = arrayOf("AutoContainer", "auto_container")

    /** 是否已有名字含 xdja/fission 的仪表展示屏（displayId > 0）。 */
    /** 仪表窗开好后（[GearboxTaskRunner] 19）：仍是当前开屏任务时让中心页贴附。 */
    fun attachIfCurrentOpen() = InstrumentCastController.beginAttachIfCurrentOpen()

    /**
     * Presentation-category displays are searched first, and all displays only when none of those
     * match. Any exception yields false.
     */
    fun hasClusterDisplay(context: Context): Boolean = try {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        dm != null && (clusterDisplay(dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
            ?: clusterDisplay(dm.getDisplays()))?.displayId?.let { it > 0 } == true
    } catch (e: Throwable) { false }

    /**
     * The task id comes from the url field of PipShellHelper's record, and an empty or "0" id
     * means no task for the package. Success is judged only by the output lacking "error" in any
     * case, so empty output counts as moved.
     */
    private fun moveRunning(context: Context, pkg: String, targetDisplay: Int): Boolean {
        val record = PipShellHelper.parseRecord(pkg)
        val taskId = record.url!!
        if (taskId.isEmpty() || taskId == "0") {
            Logger.instance.warn(InstrumentNavLog.TAG, "本进程找不到任务号 ${record.packageName}")
            return false
        }
        if (!AdbStateNotifier.connected.get()) {
            // 本进程 ADB 没连上，无法 move-stack
            Logger.instance.debug(InstrumentNavLog.TAG, "本进程追上大屏失败 adb未连上")
            return false
        }
        // 2>&1 folds stderr into the captured text so error messages from am reach the check
        // below. A null result means the command itself failed.
        val out = runAdb(context, "am display move-stack $taskId $targetDisplay 2>&1") ?: return false
        val lower = out.lowercase(Locale.ROOT)
        return "error" !in lower
    }

    /** 名字优先级（数字小优）：shared_*_0 优于 shared_*_1，其余为 2。 */
    private fun namePriority(name: String?): Int {
        // Example: "shared_fission_0" gives 0 and "Shared_X_1" gives 1 after lowercasing.
        // "shared_x_2", "xdja_main" and a null name all give 2.
        val l = name?.lowercase(Locale.ROOT).orEmpty()
        if ("shared_" !in l) return 2
        return when {
            l.endsWith("_0") -> 0
            l.endsWith("_1") -> 1
            else -> 2
        }
    }

    /** 选名字含 xdja/fission 的非主屏，namePriority 小者优先。 */
    private fun clusterDisplay(displays: Array<Display>?): Display? {
        if (displays == null) return null
        var best: Display? = null
        for (display in displays) {
            val name = display.name?.lowercase(Locale.ROOT).orEmpty()
            // Display 0 is never chosen. The comparison is strict, so on a priority tie the
            // earlier display in the array is kept.
            if (display.displayId != 0 && ("xdja" in name || "fission" in name) &&
                (best == null || namePriority(name) < namePriority(best.name))
            ) {
                best = display
            }
        }
        return best
    }

    /** 开整个仪表：发 code 16，未见仪表展示屏则最多等 [WAIT_16_TO_35_MS]，再发 code 35。 */
    private fun openFull(context: Context) {
        send(context, 16)
        // The result of waitUntil is ignored, so code 35 follows within about 3 s, polled every
        // 250 ms, even if the display never appears.
        if (!hasClusterDisplay(context)) waitUntil(WAIT_16_TO_35_MS, 250) { hasClusterDisplay(context) }
        send(context, 35)
    }

    /** code 16 之后等仪表展示屏出现的最长时间，超时照发 35。 */
    private const val WAIT_16_TO_35_MS = 3000L

    /** 用 am start-activity（不认时退回 am start）在指定屏启动组件；输出成功或已在该屏即算成功。 */
    private fun startOnDisplay(context: Context, displayId: Int, component: String): Boolean {
        val comp = component.trim()
        // Needs a package/class form with a non-empty package part. Otherwise it returns false
        // without running any command.
        if (comp.indexOf('/') <= 0) return false
        val shortCls = comp.substringAfterLast('/')
        var out = runAdb(context, "am start-activity -W --display $displayId -n $comp 2>&1")
        val low0 = out.orEmpty().lowercase(Locale.ROOT)
        // The retry with am start happens only when the first command ran and its output rejects
        // the command. It does not happen when runAdb returned null.
        if (out != null && ("unknown command" in low0 || "no class specified" in low0))
            out = runAdb(context, "am start -W --display $displayId -n $comp 2>&1")
        val low = out.orEmpty().lowercase(Locale.ROOT)
        // Any one signal is enough: "status: ok" or "complete" in the -W output, or the short
        // class name being reported on the target display.
        val ok = "status: ok" in low || "complete" in low || PipShellHelper.isOnDisplay(displayId, shortCls)
        if (!ok) Logger.instance.warn(InstrumentNavLog.TAG, "本进程指定屏打开没成 display=$displayId")
        return ok
    }

    /** 应用已在主屏即算收回；否则按任务号 move-stack 到 display 0，最后以不在仪表屏为准。 */
    private fun retractRunning(context: Context, pkg: String): Boolean {
        if (PipShellHelper.isOnDisplay(0, pkg)) return true
        val taskId = PipShellHelper.parseRecord(pkg).url!!
        // move-stack is tried only with a usable task id.
        if (taskId.isNotBlank() && taskId != "0" && moveRunning(context, pkg, 0)) return true
        // This is checked again because the move can report failure while the app still ends on
        // display 0. The last resort is simply that the app is absent from the cluster display.
        if (PipShellHelper.isOnDisplay(0, pkg)) return true
        val id = resolveDisplayId(context)
        return !PipShellHelper.isOnDisplay(id, pkg)
    }

    /** 仪表展示屏的 displayId；找不到时按显示模式退回 3 或 1。 */
    private fun resolveDisplayId(context: Context): Int {
        val dm = try {
            context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        } catch (e: Throwable) {
            null
        }
        val cluster = dm?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.let { clusterDisplay(it) }
            ?: dm?.getDisplays()?.let { priority -> clusterDisplay(priority) }
        if (cluster != null && cluster.displayId > 0) return cluster.displayId
        // Called for its side effect of refreshing useThirdDisplay before that flag is read.
        PipShellHelper.detectDisplayMode()
        // Example: with no xdja/fission display found, the cluster is taken as display 3 when
        // useThirdDisplay is set, otherwise display 1.
        return if (PipShellHelper.useThirdDisplay) 3 else 1
    }

    /** 带输出地跑 shell 命令；失败返回 null，无输出返回空串。 */
    private fun runAdb(context: Context, cmd: String): String? {
        // The command is shell-escaped and run with the app's files directory, the stored ADB key
        // and a 20 000 ms limit.
        val r = AdbExecutor.runCommand(context.applicationContext.filesDir, AdbKeyProvider.key(), CheckBoxHelper.escapeShell(cmd), 0, 20_000)
        if (r.isFailure) {
            Logger.instance.debug(InstrumentNavLog.TAG, "本进程ADB跑 $cmd 败 ${r.exceptionOrNull()?.message}")
            return null
        }
        return r.getOrNull() ?: ""
    }

    private fun send(context: Context, code: Int): Boolean {
        // The first path that returns true ends the chain, so the later paths are not tried once a
        // command is delivered.
        if (sendViaManager(context, code)) return true
        if (sendViaBinder(code)) return true
        if (sendViaAdb(context, code)) return true
        Logger.instance.warn(InstrumentNavLog.TAG, "本进程开屏三口都没送出去 令=$code")
        return false
    }

    /** service call <name> 2 i32 1000 i32 <code> s16 ""；命令失败或输出为服务不存在类报错即算失败。 */
    private fun sendViaAdb(context: Context, code: Int): Boolean {
        if (!AdbStateNotifier.connected.get()) return false
        for (svc in SERVICES) {
            val out = runAdb(context, "service call $svc 2 i32 1000 i32 $code s16 \"\"")
            val low = out?.lowercase(Locale.ROOT).orEmpty()
            // Any other output counts as sent, including empty output.
            if (out == null || "does not exist" in low || "unknown service" in low || "not found" in low) continue
            return true
        }
        return false
    }

    /** 逐个服务名走 [transact]，异常记日志后试下一个。 */
    private fun sendViaBinder(code: Int): Boolean {
        for (svc in SERVICES) {
            try {
                // transact also returns false for a missing service or an unreadable descriptor,
                // so the next name is tried in those cases too.
                if (transact(svc, code)) return true
            } catch (e: Throwable) {
                Logger.instance.warn(InstrumentNavLog.TAG, "本进程底层$svc 失败: ${e.message}")
            }
        }
        return false
    }

    /** 反射调用服务对象的 sendInfo(int, int, String)。 */
    private fun sendViaManager(context: Context, code: Int): Boolean {
        val service = serviceFrom(context) ?: return false
        return runCatching {
            // The lookup uses the runtime class, so the method must be public and take exactly
            // (int, int, String). Its return value is ignored.
            val m = service.javaClass.getMethod("sendInfo", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
            m.invoke(service, 1000, code, "")
            true
        }.getOrElse {
            Logger.instance.debug(InstrumentNavLog.TAG, "本进程管理器失败: ${it.message}")
            false
        }
    }

    private fun serviceFrom(context: Context): Any? = runCatching {
        // A context without resources returns null before any lookup. The second name is used only
        // when the first lookup gives null.
        context.resources ?: return null
        context.getSystemService(SERVICE) ?: context.getSystemService(SERVICE_ALT)
    }.getOrNull()

    /** ServiceManager.getService(name) 取 binder，带接口描述符以 code 2 发 (1000, code, "")。
     *  回包抛 SecurityException 算失败。 */
    private fun transact(name: String, code: Int): Boolean {
        // ServiceManager is reached by reflection. If that lookup throws, sendViaBinder catches
        // it.
        val binder = (Class.forName("android.os.ServiceManager").getMethod("getService", String::class.java).invoke(null, name) as? IBinder)
            ?: return false
        val descriptor = descriptorOf(binder) ?: return false
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            // The parcel carries the same arguments as the manager call: interface token, 1000,
            // the code and an empty string, sent as transaction 2 with no flags.
            data.writeInterfaceToken(descriptor)
            data.writeInt(1000)
            data.writeInt(code)
            data.writeString("")
            val ok = binder.transact(2, data, reply, 0)
            // The reply is examined only when transact returned true.
            if (ok) {
                try {
                    reply.readException()
                } catch (e: SecurityException) {
                    return false
                } catch (e: Throwable) {
                    // 其他回包异常照算送出
                }
            }
            ok
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /** 用 IBinder.INTERFACE_TRANSACTION 读接口描述符。 */
    private fun descriptorOf(binder: IBinder): String? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            // The request parcel is empty, and the descriptor is the first string in the reply.
            binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0)
            reply.readString()
        } catch (e: Throwable) {
            null
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /** 投到仪表：窗未开时先停掉 com.fenvevia.automap（pkg 不是它时）并开整个仪表；
     *  再在仪表屏启动 [component] 或挪 [pkg] 的任务。本次开的窗没挪成则发 code 18 关窗。 */
    fun project(
        context: Context,
        pkg: String,
        windowOpen: Boolean = false,
        component: String = ""
    ): InstrumentCastOemResult {
        val appContext = context.applicationContext
        // PipShellHelper's display and record helpers below need the application context set
        // first.
        PipShellHelper.setAppContext(appContext)
        if (!windowOpen) {
            // com.fenvevia.automap is only killed when it is not the package being cast.
            if (pkg != "com.fenvevia.automap") PipShellHelper.killPackage("com.fenvevia.automap")
            // Together with openFull's wait, this branch blocks for roughly 4 to 7 s plus command
            // time.
            sleepQuiet(2_000)
            openFull(appContext)
            sleepQuiet(2_000)
        }
        // Attachment is posted to the main looper so it runs there whatever thread called project.
        // It is queued before the move result is known.
        Handler(Looper.getMainLooper()).post { InstrumentCastController.beginAttachIfCurrentOpen() }

        val displayId = resolveDisplayId(appContext)
        val moved = when {
            // When a component is given, a direct launch on the cluster comes first and moving the
            // existing task is the fallback.
            component.isNotBlank() -> startOnDisplay(appContext, displayId, component) || moveRunning(appContext, pkg, displayId)
            else -> moveRunning(appContext, pkg, displayId)
        }
        if (!moved) {
            // 窗已开着时不关窗
            if (windowOpen) {
                Logger.instance.debug(InstrumentNavLog.TAG, "大窗还在，应用没到仪表，不关窗 display=$displayId")
                return InstrumentCastOemResult(true, false, "大窗还在，应用没到")
            }
            // Only a window opened by this call is closed again on failure.
            send(appContext, 18)
            Logger.instance.warn(InstrumentNavLog.TAG, "本进程开窗后应用没到仪表 display=$displayId")
            return InstrumentCastOemResult(false, false, "本进程开窗后没挪到")
        }
        // The second argument carries whether the app was moved. An already-open window with an
        // unmoved app still returns true as the first argument.
        return InstrumentCastOemResult(true, true,
            if (windowOpen) "本进程大窗已在，已挪到 display=$displayId" else "本进程开窗并挪到 display=$displayId")
    }

    /** 关仪表窗：pkg 非空时先把应用收回，再发 code 18。 */
    fun retract(context: Context, pkg: String): InstrumentCastOemResult {
        val appContext = context.applicationContext
        PipShellHelper.setAppContext(appContext)
        // An empty package counts as retracted. Code 18 is sent either way, even when the app
        // could not be brought back.
        val boss = if (pkg.length != 0) retractRunning(appContext, pkg) else true
        val submit = send(appContext, 18)
        val ok = boss && submit
        // Example: the app is retracted but all three send paths fail, so ok is false, the second
        // argument is true and the not-sent message is returned.
        return InstrumentCastOemResult(ok, boss, if (submit) "本进程已关窗" else "本进程关窗没送出")
    }

    /**
     * The interrupt flag is restored so callers can still see it, and the sleep just ends early.
     */
    private fun sleepQuiet(ms: Long) { try { Thread.sleep(ms) } catch (e: InterruptedException) { Thread.currentThread().interrupt() } }

    private fun waitUntil(timeoutMs: Long, intervalMs: Long, condition: () -> Boolean): Boolean {
        // A negative timeout becomes 0 and the interval is raised to at least 80 ms, so the
        // condition is checked at least once.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0)
        while (!condition()) {
            if (System.currentTimeMillis() >= deadline) return false
            // Example: openFull's 3000 ms limit with 250 ms sleeps checks the condition about 13
            // times before giving up.
            sleepQuiet(intervalMs.coerceAtLeast(80))
        }
        return true
    }

}
