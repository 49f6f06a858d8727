/*
 * Runs three boot-assistant actions as shell commands through sh -c and reports each one as a JSON
 * object with ok, err and out. handleCommand picks the action by command name, and any name other
 * than the grant and launch ones falls through to the accessibility update. Callers should
 * therefore check isBootAssistCommand first. Every shell call goes through sh, which returns the
 * exit code as a string plus the merged output, and string arguments taken from params are wrapped
 * by q before being joined into the command.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashSet;

/**
 * 开机助手的 Core 侧（shell 身份）：bootAssistGrant 授权运行时/特殊权限与通知监听，bootAssistLaunch
 * 拉起应用，bootAssistA11y 写无障碍设置。应答 {"ok","err","out"}。
 */
final class BootAssistCoreHandler {

    static boolean isBootAssistCommand(String command) {
        return "bootAssistGrant".equals(command) || "bootAssistLaunch".equals(command)
                || "bootAssistA11y".equals(command);
    }

    static JSONObject handleCommand(Context ctx, String command, JSONObject params) throws JSONException {
        // A null params is treated as empty, so every option falls back to its default.
        JSONObject p = params != null ? params : new JSONObject();
        if ("bootAssistGrant".equals(command)) return grant(ctx.getPackageName(), p);
        if ("bootAssistLaunch".equals(command)) return launch(ctx, p);
        // Any command not matched above lands here, including unknown names.
        return accessibility(p);
    }

    /** 逐个 pm grant；不是运行时权限的再按 appops 放行。监听器名给出时一并允许通知监听。 */
    private static JSONObject grant(String pkg, JSONObject p) throws JSONException {
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        JSONArray perms = p.optJSONArray("perms");
        // A missing perms array skips the loop, and empty entries are ignored.
        for (int i = 0; perms != null && i < perms.length(); i++) {
            String perm = perms.optString(i);
            if (perm.isEmpty()) continue;
            String[] r = sh("pm grant " + pkg + " " + q(perm));
            if (!"0".equals(r[0])) {
                // The appops fallback uses the text after the last dot as the op name, so
                // android.permission.SYSTEM_ALERT_WINDOW gives SYSTEM_ALERT_WINDOW; a name with no
                // dot is used whole.
                String op = perm.substring(perm.lastIndexOf('.') + 1);
                r = sh("appops set " + pkg + " " + q(op) + " allow");
            }
            // out records the output of the last attempt for each permission, while err lists only
            // the permissions whose fallback also failed.
            out.append(perm).append(": ").append(r[1]).append('\n');
            if (!"0".equals(r[0])) err.append(perm).append(' ');
        }
        String listener = p.optString("listener", "");
        if (!listener.isEmpty()) {
            String[] r = sh("cmd notification allow_listener " + q(listener));
            // A listener failure is recorded only in err; nothing is added to out.
            if (!"0".equals(r[0])) err.append(listener).append(' ');
        }
        // ok is true only when no permission and no listener failed.
        return reply(err.length() == 0, err.toString().trim(), out.toString().trim());
    }

    /** 有 component 用它，否则用应用的启动 Activity；am 报错即失败。 */
    private static JSONObject launch(Context ctx, JSONObject p) throws JSONException {
        String component = p.optString("component", "");
        if (component.isEmpty()) {
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(p.optString("pkg", ""));
            ComponentName cn = intent != null ? intent.getComponent() : null;
            // A package with no launchable activity, or no pkg at all, fails here without running
            // am.
            if (cn == null) return reply(false, "no launch activity: " + p.optString("pkg", ""), "");
            component = cn.flattenToShortString();
        }
        String[] r = sh("am start -n " + q(component));
        // am start can exit 0 while still printing an Error line, so the output text is checked as
        // well.
        boolean ok = "0".equals(r[0]) && !r[1].contains("Error");
        return reply(ok, ok ? "" : r[1], r[1]);
    }

    /** 已开服务去掉 servicesOff、并入 services，再写总开关。 */
    private static JSONObject accessibility(JSONObject p) throws JSONException {
        LinkedHashSet<String> services = new LinkedHashSet<>();
        // The current setting may print null when unset; null and empty pieces are skipped.
        // LinkedHashSet keeps the existing order and drops duplicates.
        for (String s : sh("settings get secure enabled_accessibility_services")[1].trim().split(":")) {
            if (!s.isEmpty() && !"null".equals(s)) services.add(s);
        }
        // Removals run before additions, so a service listed in both servicesOff and services ends
        // up enabled.
        for (String s : p.optString("servicesOff", "").split(":")) services.remove(s);
        for (String s : p.optString("services", "").split(":")) {
            if (!s.isEmpty()) services.add(s);
        }
        String list = String.join(":", services);
        // An empty result deletes the setting instead of writing an empty string.
        String[] a = sh(list.isEmpty() ? "settings delete secure enabled_accessibility_services"
                : "settings put secure enabled_accessibility_services " + q(list));
        // enabled defaults to 1 when the parameter is absent.
        String[] b = sh("settings put secure accessibility_enabled " + p.optInt("enabled", 1));
        boolean ok = "0".equals(a[0]) && "0".equals(b[0]);
        return reply(ok, ok ? "" : (a[1] + " " + b[1]).trim(), list);
    }

    /** 把参数包成单引号字面量，供 sh -c 使用。 */
    private static String q(String s) {
        // Each embedded quote becomes '\'' so it cannot end the literal early; for example, a'b
        // becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static JSONObject reply(boolean ok, String err, String out) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("ok", ok);
        o.put("err", err);
        o.put("out", out);
        return o;
    }

    /** 跑一条 shell 命令；返回 {退出码, 合并输出}。 */
    private static String[] sh(String command) {
        try {
            // stderr is merged into stdout so one loop drains both streams and the process cannot
            // stall on an unread error pipe.
            Process process = new ProcessBuilder("/system/bin/sh", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            }
            // waitFor is called only after the output has been read to the end.
            return new String[] {String.valueOf(process.waitFor()), buf.toString("UTF-8").trim()};
        } catch (Exception e) {
            // Any failure to start or read reports the exit code -1, which never equals "0", so
            // callers treat it as a failure.
            return new String[] {"-1", String.valueOf(e.getMessage())};
        }
    }
}
