/*
 * Shows each distinct vehicle init line from Core only once and reads getAvhState at most once per
 * connection. When the connection comes up, coreListener clears dumpedAvh and queues replayInitLog
 * on the single worker thread. A vehicleModuleInit notification records its line and, when
 * shouldDumpAvh matches, queues dumpAvhOnce. dumpAvhOnce uses dumpedAvh as a compare-and-set gate,
 * which is reopened on connection changes, on a disconnected client and on exceptions. The
 * blocking sendCommand calls therefore run on worker, not on the notifying thread.
 */
package com.fenvevia.qiangu.launcher.avh

import app.launcher.task.NamedThreadFactory
import android.content.Context

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient

import org.json.JSONObject

import app.util.LauncherUtils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 自动驻车 getAvhState / 帮手初始化日志的排障辅助。
 * Core 接入时补放初始化日志；初始化行含「自动驻车」或「帮手齐了」时读取一次 getAvhState。
 */
internal object AvhStartupDebug {
  private val installed = AtomicBoolean(false)
  /**
   * This is true once a getAvhState read has started for the current connection.
   */
  private val dumpedAvh = AtomicBoolean(false)
  /**
   * A concurrent set of lines already seen. When add returns false the line is a duplicate, and
   * nothing here ever clears the set.
   */
  private val printed = ConcurrentHashMap.newKeySet<String>()
  /**
   * The single thread runs replay and dump tasks one at a time, in the order they were queued.
   */
  private val worker = Executors.newSingleThreadExecutor(NamedThreadFactory(21))

  @JvmStatic
  fun createThread(runnable: Runnable): Thread = LauncherUtils.newThread(runnable, "avh-data-log", true)

  fun install(context: Context) {
  }

  private val coreListener = object : AcCoreServiceClient.Listener {
    override fun onConnectionChanged(connected: Boolean) {
      if (connected) {
        // 重新连接后允许再次读取，并补放初始化日志。
        dumpedAvh.set(false)
        worker.execute { replayInitLog() }
      } else {
        dumpedAvh.set(false)
      }
    }

    override fun onNotification(event: String, data: JSONObject?) {
      when (event) {
        "vehicleModuleInit" -> {
          printInitLine(data?.optString("vehicleInitLine", "").orEmpty())
          if (shouldDumpAvh(data?.optString("vehicleInitLine", "").orEmpty())) {
            worker.execute { dumpAvhOnce() }
          }
        }
        "avhStateChanged" -> logHelperData(data)
      }
    }
  }

  /**
   * 经 heartbeat 补放 Core 的初始化日志（以 | 分隔）；车模块已就绪时再读一次 getAvhState。
   */
  private fun replayInitLog() {
    val client = AcCoreServiceClient.getInstance()
    if (!client.isConnected) return
    runCatching {
      // This blocks for up to 2000 ms, and any exception is swallowed by runCatching.
      val response = client.sendCommand("heartbeat", null, 2000L)
      val initLog = response.data?.optString("vehicleInitLog", "").orEmpty()
      if (initLog.isNotBlank()) {
        // For example, "a|b|" splits into "a", "b" and "", and printInitLine drops the empty
        // piece.
        initLog.split('|').forEach { printInitLine(it) }
      }
      // dumpAvhOnce is called directly here because this code already runs on worker.
      if (response.success && response.data?.optBoolean("vehicleModulesDone") == true) {
        printInitLine("帮手齐了")
        dumpAvhOnce()
      }
    }
  }

  private fun printInitLine(line: String) {
    val clean = line.trim()
    if (clean.isEmpty()) return
    // Lines are trimmed before the duplicate check, so " x" and "x" count as the same line.
    if (!printed.add(clean)) return
  }

  private fun printOnce(message: String) {
    if (!printed.add(message)) return
  }

  private fun shouldDumpAvh(line: String): Boolean {
    return line.contains("自动驻车") || line.contains("帮手齐了")
  }

  private fun dumpAvhOnce() {
    // Only the first caller after a reset goes on; any concurrent or later caller returns at once.
    if (!dumpedAvh.compareAndSet(false, true)) return
    val client = AcCoreServiceClient.getInstance()
    if (!client.isConnected) {
      dumpedAvh.set(false)
      return
    }
    runCatching {
      val response = client.sendCommand("getAvhState", null, 2500L)
      // A successful reply with no state field is treated as empty.
      if (response.success && response.data?.has("state") == true) {
        logHelperData(response.data)
      } else {
        logHelperEmpty(response.error)
      }
    }.onFailure {
      // Only an exception reopens the gate. An error reply leaves it closed until the next
      // connection change.
      dumpedAvh.set(false)
    }
  }

  fun logHelperData(data: JSONObject?) {
  }

  private fun formatData(data: JSONObject): String {
    // -1 marks a missing field, which stateLabel renders as "无(-1)".
    val high = data.optInt("high", -1)
    val feature = data.optInt("feature", -1)
    val state = data.optInt("state", -1)
    val apiVersion = when {
      data.has("avhApiVersion") -> data.optInt("avhApiVersion", 0)
      else -> -1
    }
    // For example, version 7 gives "新(v7)" and version 3 gives "旧(v3)". A version of 0, or no
    // version at all with high or feature present, gives "新(无版本号)".
    val versionLabel = when {
      apiVersion >= 6 -> "新(v$apiVersion)"
      apiVersion > 0 -> "旧(v$apiVersion)"
      data.has("high") || data.has("feature") -> "新(无版本号)"
      else -> "旧(无驻车字段)"
    }
    return "帮手驻车 旧路=${stateLabel(high)} 新路=${stateLabel(feature)} 合成=${stateLabel(state)} 帮手=$versionLabel"
  }

  fun logHelperEmpty(error: String?) {
  }

  private fun formatEmpty(error: String?): String {
    val msg = error.orEmpty()
    // The first matching branch wins. For example, "ADASDeviceManager not available" gives
    // "旧(没驻车模块)", and a null error gives "还没读到".
    val reason = when {
      msg.contains("未知命令") -> "旧(没驻车命令)"
      msg.contains("建失败") -> "没建上"
      msg.contains("ADASDeviceManager not available") ||
        msg.contains("没建上") -> "旧(没驻车模块)"
      else -> "还没读到"
    }
    return "帮手驻车 旧路=无 新路=无 合成=无 帮手=$reason"
  }

  private fun isStillQueuing(msg: String?): Boolean =
    msg?.contains("还在排队") == true || msg?.contains("还没建好") == true

  /**
   * Only codes 0 to 3 are named; any other value, including the -1 default, shows as "无(n)".
   */
  private fun stateLabel(state: Int): String = when (state) {
    0 -> "关(0)"
    1 -> "待命(1)"
    2 -> "已驻住(2)"
    3 -> "其它(3)"
    else -> "无($state)"
  }
}
