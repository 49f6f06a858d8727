/*
 * Sends boot-assist commands for permission grants, app launch and accessibility settings to the
 * core service and maps each reply to an Outcome. Each public call builds a JSON payload, checks
 * or sets up the core connection, then goes through sendCommand. That method turns exceptions and
 * error replies into Fail or UnknownCommand and passes successful data to a BootAssistParser.
 * probe and setAccessibility may block while waiting for a connection, but launchApp only checks
 * readiness. needsAdbFallback tells callers which outcomes should go down the fallback path.
 */
package app.shell

import android.content.Context
import app.boot.LauncherHelper
import app.dispatch.MathUtils
import app.log.Logger
import app.music.AppLabelFormatter
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.BydPermissionHelper
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * 开机助手 AC Core 命令桥：assist grant（权限 + 监听器）、assist launch、assist a11y。
 */
object BootAssistBridge {

    private const val LOG_TAG = "boot"

    /**
     * grant 串行化用锁。
     */
    private val LOCK = Any()

    /**
     * 授予缺失的运行时权限 / 特殊权限（排除 WRITE_SETTINGS），并一并提交未就绪的监听器。
     * 无缺失时返回 [Outcome.Granted]，core 连不上时返回 [Outcome.Skipped]。
     *
     * 整段 `synchronized(LOCK)`。
     */
    fun probe(
        context: Context,
        grantRuntimePerms: Boolean,
        grantSpecialPerms: Boolean,
    ): Outcome {
        // The whole check-and-send holds LOCK, so a second concurrent probe waits and then
        // recomputes what is still missing rather than sending the same grant twice.
        return synchronized(LOCK) {
            val appCtx = context.applicationContext
            val missing = ArrayList<String>()
            if (grantRuntimePerms) {
                missing.addAll(BydPermissionHelper.missing(appCtx).asList())
            }
            if (grantSpecialPerms) {
                // 丢弃 WRITE_SETTINGS，不进命令 payload
                LauncherHelper.getMissingPermissions(appCtx).forEach { if (it != "android.permission.WRITE_SETTINGS") missing.add(it) }
            }
            // 监听器未就绪时一并提交
            val listenerName = if (AppLabelFormatter.isReady(appCtx)) "" else AppLabelFormatter.listenerName(appCtx)
            // synchronized is inline, so this return leaves probe and releases the lock. Example:
            // with no missing permissions and a ready listener, the result is Granted and the core
            // is never contacted.
            if (missing.isEmpty() && listenerName.isEmpty()) return Outcome.Granted
            if (!ensureCoreConnected()) return Outcome.Skipped
            val p = JSONObject().apply {
                // perms is always sent, as an empty array when only the listener is missing.
                put("perms", JSONArray(missing))
                if (listenerName.isNotEmpty()) put("listener", listenerName)
            }
            sendCommand("bootAssistGrant", p, LOG_TAG, BootAssistParser.GRANT)
        }
    }

    /**
     * 通过 core 拉起 pkg；传 component 时一并提交。
     */
    fun launchApp(pkg: String, component: String?): Outcome {
        // Never starts a connection: if the core is not already ready, the result is Skipped.
        if (!isCoreReady()) return Outcome.Skipped
        val p = JSONObject().apply {
            put("pkg", pkg)
            // A blank component such as " " is left out, so only the package is sent.
            if (component != null && !component.isBlank()) put("component", component)
        }
        return sendCommand("bootAssistLaunch", p, "bootapp", BootAssistParser.LAUNCH)
    }

    /**
     * 写无障碍设置：要开启的服务、要关闭的服务及启用开关。
     * */
    fun setAccessibility(servicesOn: String, servicesOff: String?, enabled: Boolean): Outcome {
        if (!ensureCoreConnected()) return Outcome.Skipped
        val p = JSONObject().apply {
            // An empty servicesOn leaves the key out, but servicesOff is sent even when empty and
            // is dropped only when null.
            if (servicesOn.isNotEmpty()) put("services", servicesOn)
            if (servicesOff != null) put("servicesOff", servicesOff)
            put("enabled", if (enabled) 1 else 0)   // 0/1 数字
        }
        return sendCommand("bootAssistA11y", p, "a11y", BootAssistParser.A11Y)
    }

    /** 判断该结果是否需要重试：未知命令、跳过、或 core 未就绪时的失败返回 true。 */
    fun needsAdbFallback(outcome: Outcome): Boolean =
        when (outcome) {
            // UnknownCommand and Skipped always need the fallback. A Fail needs it only if the
            // core is still not ready when checked, so a failure from a ready core is final.
            Outcome.UnknownCommand -> true
            Outcome.Skipped -> true
            Outcome.Granted -> false
            // 失败：core 未就绪时重试
            is Fail -> !isCoreReady()
            // 成功 → 完成
            Outcome.Success -> false
        }

    /** core 可用，且客户端与远端均已连接。 */
    private fun isCoreReady(): Boolean {
        val client = AcCoreServiceClient.getInstance()
        // All three checks must pass, so a client that is connected locally but not remotely does
        // not count as ready.
        return AcCoreServiceLauncher.isUsableCoreUp()
            && client.isConnected()
            && client.isRemoteConnected()
    }

    /**
     * 发送 core 命令：异常或失败返回 [Fail]，错误含“未知命令”返回 [Outcome.UnknownCommand]，
     * 成功时交给 [parser] 解析。
     */
    private fun sendCommand(
        cmd: String,
        p: JSONObject,
        tag: String,
        parser: (JSONObject?, String) -> Outcome,
    ): Outcome {
        val client = AcCoreServiceClient.getInstance()
        // The return inside this inline lambda exits sendCommand. Example: a throwable with a null
        // message becomes Fail("exception").
        val resp = runCatching { client.sendCommandParallel(cmd, p) }.getOrElse { t ->
            Logger.log("助手命令异常: ${t.message}")
            return Fail((t.message ?: "").ifBlank { "exception" })
        }
        // raw is passed as "", so parser fallbacks that use raw end up blank and use their default
        // text.
        if (resp.success) return parser(resp.data, "")
        val err = resp.error ?: ""
        // The match is a case-sensitive substring check, and an unknown-command reply is not
        // logged.
        return if (err.contains("未知命令", ignoreCase = false)) Outcome.UnknownCommand else {
            Logger.log("助手命令失败: $err")
            Fail(err.ifBlank { "core fail" })
        }
    }

    /**
     * 确保 core 已连接：已就绪直接返回；core 未起且 binder 不可用则失败；
     * 否则未连接时发起异步连接并等待，最后复查。会阻塞，调用方须在后台线程。
     */
    private fun ensureCoreConnected(): Boolean {
        if (isCoreReady()) return true
        // If the core is not up and its binder is not available either, no connection is
        // attempted.
        if (!AcCoreServiceLauncher.isUsableCoreUp()
            && !AcCoreServiceLauncher.isCoreBinderAvailable()) return false
        val client = AcCoreServiceClient.getInstance()
        // Connects only when not connected. If the client is connected but the remote side is not,
        // there is no wait, only the recheck below.
        if (!client.isConnected()) {
            client.connectAsync()
            NavBarAcCoreConnection.waitConnected(client, MathUtils.clamp(800L, 200L, 2000L))
        }
        // This final check decides the result, so a wait that times out gives false.
        return isCoreReady()
    }
}
