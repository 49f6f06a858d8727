/*
 * Runs shell commands and turns their output into JSON results. exec2 starts a command under
 * /system/bin/sh with a PATH prefix, collects stdout and stderr on two helper threads, waits with
 * a timeout and returns the combined text or an error string. isErrorOutput, isTimeoutError and
 * isPermissionError classify such strings by substring, and buildResult wraps an outcome as ok,
 * out and err keys.
 */
package app.shell;

import app.pip.AppEntry;

import android.util.Log;

import com.fenvevia.qiangu.launcher.ac.BydPermissionHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Shell execution helpers, output classification and JSON result building. */
public final class ShellCommands {
    /**
     * Matches a whole name such as android.permission.RECORD_AUDIO; the part after the prefix must
     * start with an uppercase letter and be at least two characters long.
     */
    public static final Pattern ANDROID_PERMISSION_PATTERN = Pattern.compile("^android\\.permission\\.[A-Z][A-Z0-9_]+$");
    public static final Pattern DOTTED_NAME_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    /**
     * A dotted name, a slash, then a class part that may hold dots and $, as in a.b/.Main or
     * a.b/a.b.Main$Inner.
     */
    public static final Pattern COMPONENT_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_./$]+");

    /**
     * Filled once in the static block; a name both in the helper's list and added below is stored
     * once.
     */
    public static final HashSet KNOWN_PERMISSIONS = new HashSet();

    static {
        KNOWN_PERMISSIONS.addAll(Arrays.asList(BydPermissionHelper.ALL));
        KNOWN_PERMISSIONS.add("android.permission.WRITE_SETTINGS");
        KNOWN_PERMISSIONS.add("android.permission.WRITE_SECURE_SETTINGS");
        KNOWN_PERMISSIONS.add("android.permission.MEDIA_CONTENT_CONTROL");
        KNOWN_PERMISSIONS.add("android.permission.RECORD_AUDIO");
        KNOWN_PERMISSIONS.add("android.permission.READ_PHONE_STATE");
        KNOWN_PERMISSIONS.add("android.permission.ACCESS_FINE_LOCATION");
        KNOWN_PERMISSIONS.add("android.permission.ACCESS_COARSE_LOCATION");
        KNOWN_PERMISSIONS.add("android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    /** A command list holding the one shell command. */
    public static List<String> single(String command) {
        return Collections.singletonList(command);
    }

    /**
     * Newlines become spaces before trimming and cutting, so limit 5 on "ab\ncdefg" gives "ab cd";
     * null gives an empty string.
     */
    public static String truncate(int limit, String in) {
        if (in == null) return "";
        String s = in.replace('\n', ' ').trim();
        return s.length() <= limit ? s : s.substring(0, limit);
    }

    public static boolean isErrorOutput(String out) {
        String s = out == null ? "" : out.trim();
        if (s.isEmpty()) return false;
        String l = s.toLowerCase();
        // Delivery and bring-to-front notices are checked first, so they count as success even if
        // they also contain error words.
        if (l.contains("has been delivered") || l.contains("been brought to the front")) return false;
        if (l.contains("error")) return true;
        if (l.contains("exception")) return true;
        if (l.contains("unable to start")) return true;
        return l.contains("does not exist");
    }

    /** Rejects empty or overlong commands, control characters and shell metacharacters. */
    public static boolean isSafeCommand(String command) {
        // Commands must be 1 to 2000 characters long, and a null argument throws.
        if (command.isEmpty() || command.length() > 2000) return false;
        for (int i = 0; i < command.length(); i++) {
            char ch = command.charAt(i);
            // Codes below 0x20 include tab and newline, so multi-line commands are refused, while
            // characters not listed, such as $, double quotes and spaces, pass.
            if (ch < 0x20) return false;
            if (ch == '\'' || ch == ';' || ch == '|' || ch == '&' || ch == '`' || ch == '('
                    || ch == ')' || ch == '<' || ch == '>' || ch == '\\') return false;
        }
        return true;
    }

    public static void closeProcess(Process p) {
        if (p == null) return;
        // Each step has its own catch so a failure on one stream does not stop the others or the
        // kill.
        try { p.getInputStream().close(); } catch (Throwable ignore) {}
        try { p.getErrorStream().close(); } catch (Throwable ignore) {}
        try { p.getOutputStream().close(); } catch (Throwable ignore) {}
        try {
            if (p.isAlive()) p.destroyForcibly();
        } catch (Throwable ignore) {}
    }

    public static void joinQuietly(AppEntry t) {
        if (t == null || !t.isAlive()) return;
        // Waits at most 200 ms, and an interrupt is re-asserted on the current thread rather than
        // dropped.
        try { t.join(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public static String exec2(int timeoutSeconds, String command) {
        Process p = null;
        AppEntry outT = null;
        AppEntry errT = null;
        try {
            // The PATH assignment runs first, so system binary directories are searched before
            // inherited entries.
            p = Runtime.getRuntime().exec(new String[]{"/system/bin/sh", "-c", "PATH=/system/bin:/system/xbin:$PATH; " + command});
            outT = new AppEntry(p.getInputStream(), 1);
            errT = new AppEntry(p.getErrorStream(), 1);
            outT.start();
            errT.start();
            // Waits at least 2 seconds: timeoutSeconds of 0 or 1 still gives 2, while 10 gives 10.
            boolean finished = p.waitFor(Math.max(2, timeoutSeconds), TimeUnit.SECONDS);
            if (!finished) {
                // Plain destroy first, forced kill only if the process is still running a second
                // later or that wait is interrupted.
                p.destroy();
                try {
                    if (!p.waitFor(1, TimeUnit.SECONDS)) p.destroyForcibly();
                } catch (InterruptedException ie) {
                    p.destroyForcibly();
                    Thread.currentThread().interrupt();
                }
                // This text is recognised by both isTimeoutError and isPermissionError.
                return "timeout error";
            }
            // Bounded joins of 800 ms and 400 ms let the helper threads finish before their
            // buffers are read.
            outT.join(800);
            errT.join(400);
            String out = ((StringBuilder) outT.buffer).toString();
            String err = ((StringBuilder) errT.buffer).toString();
            // Stderr text follows stdout after one space, so out "done" and err "warn" give "done
            // warn".
            if (err != null && !err.isEmpty()) out = out + " " + err;
            return out;
        } catch (Throwable t) {
            Log.w("BootAssistCore", "exec failed: " + t.getMessage());
            String msg = t.getMessage();
            // Failure text starts with "exec error", which isErrorOutput classifies as an error.
            return msg == null || msg.isEmpty() ? "exec error" : "exec error: " + msg;
        } finally {
            // Runs on every path, including the timeout return, so the process is cleaned up and
            // the helper threads get a short final wait.
            closeProcess(p);
            joinQuietly(outT);
            joinQuietly(errT);
        }
    }

    public static boolean isTimeoutError(String reason) {
        // This match is case-sensitive, unlike the lowercased checks around it.
        return reason != null && reason.contains("timeout error");
    }

    public static boolean isPermissionError(String reason) {
        if (reason == null || reason.isEmpty()) return false;
        String r = reason.toLowerCase();
        if (r.contains("unknown permission") || r.contains("cannot grant") || r.contains("timeout error")) return true;
        if (r.contains("not a changeable permission")) {
            // With the not-changeable phrase present, it and the expected exception words are
            // blanked out first, so "securityexception: not a changeable permission" gives false.
            r = r.replace("not a changeable permission", " ")
                    .replace("operation not allowed", " ")
                    .replace("securityexception", " ")
                    .replace("exception", " ");
            return r.contains("error") || r.contains("cannot grant");
        }
        return r.contains("exception") || r.contains("error") || r.contains("securityexception");
    }

    public static JSONObject buildResult(String output, String reason, boolean success) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ok", success);
        json.put("out", output == null ? "" : output);
        // The err key appears only for a non-empty reason, while out is always present, using an
        // empty string for null.
        if (reason != null && !reason.isEmpty()) json.put("err", reason);
        return json;
    }
}
