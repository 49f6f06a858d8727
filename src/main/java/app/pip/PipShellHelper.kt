package app.pip

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Process
import android.os.SystemClock
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider
import app.boot.AdbStateNotifier
import app.shell.ShellCommands
import org.json.JSONArray
import org.json.JSONObject
import pip.StackInfo
import result.PipResult
import java.util.regex.Pattern

/**
 * Shell side of putting an app on a display: runs `am` commands (in the privileged core through
 * its own `sh`, in the launcher through local ADB) and reads `am stack list`,
 * `dumpsys activity recents` and `dumpsys activity activities`.
 */
object PipShellHelper {

    /** A task line of `am stack list`: "taskId=12: com.foo/com.foo.Main ...". */
    @JvmField
    val LINE_PATTERN: Pattern = Pattern.compile("taskId=(\\d+):\\s*(\\S+)")

    @JvmField
    val COMPONENT_PATTERN: Pattern = ShellCommands.COMPONENT_PATTERN

    private val STACK_PATTERN = Pattern.compile("(?:Stack|RootTask) id=(\\d+).*?displayId=(\\d+)")
    private val RECENT_PATTERN = Pattern.compile("#(\\d+)\\s+[AI]=(\\S+)")
    private val DISPLAY_PATTERN = Pattern.compile("Display #(\\d+)")

    /** How commands run: "sh" (own uid may run am) or "adb" (through local adbd); null until opened. */
    @JvmField
    var shellSession: String? = null

    /** Set by [initState]: the channel chosen for the instrument-cast handler. */
    @JvmField
    var state: String? = null

    /** The instrument cluster sits on display 3 (DiLink 5) rather than display 1. */
    @JvmField
    var diLink5: Boolean = false

    val useThirdDisplay: Boolean get() = diLink5

    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun setAppContext(context: Context) = init(context)

    @JvmStatic
    fun openShellSession() {
        // System and shell uids may run am themselves; an app uid goes through adbd when it can.
        shellSession = if (Process.myUid() < Process.FIRST_APPLICATION_UID || appContext == null) "sh" else "adb"
    }

    @JvmStatic
    fun initState() {
        openShellSession()
        state = shellSession
    }

    /** Runs [command]; [timeoutMs] 0 takes the default of 10 s. Never null: failures come back as text. */
    @JvmStatic
    fun exec(command: String, timeoutMs: Long): String {
        if (shellSession == null) openShellSession()
        val limit = if (timeoutMs > 0) timeoutMs else 10_000L
        val ctx = appContext
        if (shellSession == "adb" && ctx != null && AdbStateNotifier.enabled.get()) {
            val r = AdbExecutor.execute(ctx.filesDir, AdbKeyProvider.key(), ShellCommands.single("$command 2>&1"), timeoutMs = limit)
            return r.getOrElse { "exec error: ${it.message}" }
        }
        return ShellCommands.exec2(((limit + 999) / 1000).toInt(), command)
    }

    @JvmStatic
    fun runShell(command: String, timeoutMs: Long): String = exec(command, timeoutMs)

    @JvmStatic
    fun truncate(limit: Int, text: String?): String = ShellCommands.truncate(limit, text)

    @JvmStatic
    fun isStartOk(out: String?): Boolean {
        val low = out.orEmpty().lowercase()
        return !ShellCommands.isErrorOutput(out) &&
            ("status: ok" in low || "complete" in low || "starting:" in low || "brought to the front" in low)
    }

    @JvmStatic
    fun isStartFailed(out: String?): Boolean = out.isNullOrBlank() || ShellCommands.isErrorOutput(out)

    /** `am start-activity` is not known to this system, so plain `am start` is tried. */
    @JvmStatic
    fun needsLegacyStart(out: String?): Boolean {
        val low = out?.lowercase() ?: return false
        return "unknown command" in low || "no class specified" in low
    }

    @JvmStatic
    fun startSucceeded(out: String?): Boolean {
        val low = out.orEmpty().lowercase()
        return "status: ok" in low || "complete" in low
    }

    /** The stacks of `am stack list` output [stacks] that hold a task of [pkg]. */
    @JvmStatic
    fun findPackageStacks(stacks: String?, pkg: String): List<StackInfo> {
        val found = ArrayList<StackInfo>()
        var stackId: String? = null
        var displayId = ""
        var tasks = ArrayList<String>()
        var hit = false
        fun flush() {
            val id = stackId
            if (id != null && hit) found += StackInfo(id, displayId, tasks)
        }
        for (line in stacks.orEmpty().lines()) {
            val stack = STACK_PATTERN.matcher(line)
            if (stack.find()) {
                flush()
                stackId = stack.group(1)
                displayId = stack.group(2)
                tasks = ArrayList()
                hit = false
                continue
            }
            val task = LINE_PATTERN.matcher(line)
            if (stackId != null && task.find()) {
                tasks += task.group(1)
                if (pkg.isNotEmpty() && (task.group(2) == pkg || task.group(2).startsWith("$pkg/"))) hit = true
            }
        }
        flush()
        return found
    }

    @JvmStatic
    fun anyStackOnDisplay(displayId: Int, stacks: List<StackInfo>): Boolean =
        stacks.any { it.displayId == displayId.toString() }

    @JvmStatic
    fun findStackOffDisplay(displayId: Int, stacks: List<StackInfo>): StackInfo? =
        stacks.firstOrNull { it.displayId != displayId.toString() }

    @JvmStatic
    fun stackIdOf(stack: StackInfo?): String = stack?.stackId.orEmpty()

    @JvmStatic
    fun stackContainsTask(taskId: String?, stack: StackInfo?): Boolean =
        !taskId.isNullOrEmpty() && stack != null && taskId in stack.taskIds

    /** The task id of [pkg]'s first task in `am stack list`, or "". */
    @JvmStatic
    fun findTaskIdFromAm(pkg: String): String {
        val m = LINE_PATTERN.matcher(exec("am stack list", 0L))
        while (m.find()) {
            if (m.group(2).startsWith("$pkg/")) return m.group(1)
        }
        return ""
    }

    /** The task id of [pkg] in `dumpsys activity recents` output, or "". */
    @JvmStatic
    fun findTaskIdInRecents(recents: String?, pkg: String): String {
        val m = RECENT_PATTERN.matcher(recents.orEmpty())
        while (m.find()) {
            val name = m.group(2)
            if (name == pkg || name.startsWith("$pkg/")) return m.group(1)
        }
        return ""
    }

    @JvmStatic
    fun isPackageOnDisplay(displayId: Int, pkg: String): Boolean =
        pkg.isNotEmpty() && anyStackOnDisplay(displayId, findPackageStacks(exec("am stack list", 0L), pkg))

    @JvmStatic
    fun isOnDisplay(displayId: Int, pkg: String?): Boolean = !pkg.isNullOrEmpty() && isPackageOnDisplay(displayId, pkg)

    /** [pkg] holds the resumed activity of [displayId] in `dumpsys activity activities`. */
    @JvmStatic
    fun isResumedOnDisplay(displayId: Int, pkg: String): Boolean {
        var display = -1
        for (line in exec("dumpsys activity activities", 0L).lines()) {
            val m = DISPLAY_PATTERN.matcher(line)
            if (m.find()) display = m.group(1).toInt()
            if (display == displayId && line.contains("ResumedActivity") && line.contains("$pkg/")) return true
        }
        return false
    }

    /** Polls `am stack list` every 250 ms until [pkg] shows on [displayId] or [timeoutMs] ends; the last output. */
    @JvmStatic
    fun waitForStacks(displayId: Int, timeoutMs: Int, pkg: String, log: StringBuilder): String {
        val start = SystemClock.elapsedRealtime()
        var stacks = exec("am stack list", 0L)
        while (!anyStackOnDisplay(displayId, findPackageStacks(stacks, pkg)) &&
            SystemClock.elapsedRealtime() - start < timeoutMs
        ) {
            try {
                Thread.sleep(250L)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
            stacks = exec("am stack list", 0L)
        }
        log.append("wait=").append(SystemClock.elapsedRealtime() - start).append("; ")
        return stacks
    }

    /** Moves [pkg]'s stack that is not on [displayId] there. */
    @JvmStatic
    fun moveToDisplay(displayId: Int, pkg: String?): PipResult {
        if (pkg.isNullOrEmpty()) return PipResult("no pkg", false)
        val stacks = findPackageStacks(exec("am stack list", 0L), pkg)
        val off = findStackOffDisplay(displayId, stacks)
        if (off == null) {
            return if (anyStackOnDisplay(displayId, stacks)) PipResult("already-on-display", true)
            else PipResult("no task $pkg", false)
        }
        val out = exec("am display move-stack ${off.stackId} $displayId", 0L)
        val moved = !ShellCommands.isErrorOutput(out) && isPackageOnDisplay(displayId, pkg)
        return PipResult("move ${off.stackId}->$displayId " + truncate(100, out), moved)
    }

    @JvmStatic
    fun forceStop(pkg: String?): PipResult {
        val target = pkg?.trim().orEmpty()
        if (!ShellCommands.DOTTED_NAME_PATTERN.matcher(target).matches()) return PipResult("bad pkg $target", false)
        val out = exec("am force-stop $target", 0L)
        return PipResult(truncate(120, out), !ShellCommands.isErrorOutput(out))
    }

    @JvmStatic
    fun probePackage(pkg: String?): PipResult = forceStop(pkg)

    fun killPackage(pkg: String) {
        forceStop(pkg)
    }

    /** The task record of [pkg]: task id from `am stack list`, else from the recents. */
    @JvmStatic
    fun recordOf(pkg: String?): DataRecord {
        val target = pkg.orEmpty()
        val record = DataRecord()
        record.title = target
        var id = if (target.isEmpty()) "" else findTaskIdFromAm(target)
        if (id.isEmpty() && target.isNotEmpty()) id = findTaskIdInRecents(exec("dumpsys activity recents", 0L), target)
        record.taskId = id
        record.url = id
        return record
    }

    fun parseRecord(pkg: String): DataRecord = recordOf(pkg)

    fun appInfo(pkg: String): DataRecord = recordOf(pkg)

    /** Running tasks as a JSON array of {pkg, taskId, displayId}. */
    @JvmStatic
    fun listRunningApps(): String {
        val out = JSONArray()
        var displayId = ""
        for (line in exec("am stack list", 0L).lines()) {
            val stack = STACK_PATTERN.matcher(line)
            if (stack.find()) {
                displayId = stack.group(2)
                continue
            }
            val task = LINE_PATTERN.matcher(line)
            if (task.find()) {
                out.put(JSONObject().put("pkg", task.group(2).substringBefore('/'))
                    .put("taskId", task.group(1)).put("displayId", displayId))
            }
        }
        return out.toString()
    }

    /** Looks for display 3 (the DiLink 5 cluster), through DisplayManager when a context is known. */
    @JvmStatic
    fun detectDiLink5() {
        val dm = appContext?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        diLink5 = if (dm != null) dm.getDisplay(3) != null
        else "mDisplayId=3" in exec("dumpsys display", 0L)
    }

    fun detectDisplayMode() = detectDiLink5()
}
