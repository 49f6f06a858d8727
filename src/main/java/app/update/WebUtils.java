/*
 * Web helpers: two HTML regex patterns, a method that opens an http or https address in another
 * app through a VIEW intent, and a method that sets a WebView's height.
 */
package app.update;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class WebUtils {
    public static final Regex HTML_TAG_PATTERN;
    public static final Regex TRAILING_EMPTY_BLOCKS_PATTERN;

    static {
        // A '<' followed by a letter or slash marks the start of a tag, so "a<b" matches but "1 <
        // 2" does not.
        HTML_TAG_PATTERN = new Regex("<[a-zA-Z/]");
        // One or more empty p or div blocks at the end of input, e.g.
        // "<p>&nbsp;</p><div><br/></div>".
        TRAILING_EMPTY_BLOCKS_PATTERN = new Regex("(?:\\s*<(?:p|div)(?:\\s[^>]*)?>\\s*(?:&nbsp;|\\u00a0|<br\\s*/?\\s*>|\\s)*</(?:p|div)>\\s*)+$");
    }

    public static final boolean openExternalUrl(Context context, String str) {
        if (str == null || StringsKt.isBlank(str)) {
            return false;
        }
        // The prefix match is case-sensitive, and other schemes such as "mailto:" return false
        // without starting any intent.
        if (!StringsKt.startsWith(str, "http://", false) && !StringsKt.startsWith(str, "https://", false)) {
            return false;
        }
        try {
            // startActivity throws when no app handles the intent; false then lets a WebViewClient
            // caller load the link itself.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public static void setWebViewHeight(WebView webView, int height) {
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        // Equal heights are skipped to avoid an extra layout pass.
        if (layoutParams.height != height) {
            layoutParams.height = height;
            webView.setLayoutParams(layoutParams);
            webView.requestLayout();
        }
    }
}
