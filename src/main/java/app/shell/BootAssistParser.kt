/*
 * Turns the data object of a core reply into an Outcome for each command. Every constant returns
 * Success only when data has ok set to true; otherwise it returns a Fail whose text comes from the
 * reply or a fixed default. Because the enum implements the function type, each constant can be
 * passed straight to sendCommand as its parser.
 */
package app.shell

import org.json.JSONObject

/**
 * `sendCommandParallel` 响应解析器：[invoke] 接收 (data: JSONObject?, raw: String) 返回 Outcome。
 */
internal enum class BootAssistParser : (JSONObject?, String) -> Outcome {

    /** bootAssistGrant：data.ok == true */
    GRANT {
        override fun invoke(
            data: JSONObject?,
            raw: String,
        ): Outcome = if (data?.optBoolean("ok", false) == true) {
            Outcome.Success
        } else {
            // err 为空白时取 out，仍为空白用默认说明，最多保留 120 个字符
            data?.optString("err").orEmpty().ifBlank { data?.optString("out").orEmpty() }
                .ifBlank { "grant fail" }
                .let { msg -> Fail(msg.take(120)) }
        }
    },

    /** bootAssistLaunch：data.ok == true */
    LAUNCH {
        override fun invoke(
            data: JSONObject?,
            raw: String,
        ): Outcome {
            if (data?.optBoolean("ok", false) == true) return Outcome.Success
            // optString falls back to raw only when err is absent. An err that is present but
            // blank still gets replaced below.
            var detail = data?.optString("err", raw).orEmpty()
            if (detail.isBlank()) detail = "launch fail"
            return Fail(detail)
        }
    },

    /** bootAssistA11y：data.ok == true，失败且无说明时 detail 为 "a11y write fail" */
    A11Y {
        override fun invoke(
            data: JSONObject?,
            raw: String,
        ): Outcome = if (data?.optBoolean("ok", false) == true) {
            Outcome.Success
        } else {
            // Same steps as LAUNCH with its own default text; unlike GRANT, it never reads out or
            // shortens the message.
            var detail = data?.optString("err", raw).orEmpty()
            if (detail.isBlank()) detail = "a11y write fail"
            Fail(detail)
        }
    },
}
