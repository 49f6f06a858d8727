package app.update;

import app.text.PathCache;
import app.text.StringUtils2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class WebUtils {
    public static final PathCache HTML_TAG_PATTERN;
    public static final PathCache TRAILING_EMPTY_BLOCKS_PATTERN;

    static {
        // Pattern text: '<' followed by a letter or '/', as in "<p" or "</".
        HTML_TAG_PATTERN = new PathCache("<[a-zA-Z/]");
        // One or more empty p or div blocks at the end of input, e.g.
        // "<p>&nbsp;</p><div><br/></div>".
        TRAILING_EMPTY_BLOCKS_PATTERN = new PathCache("(?:\\s*<(?:p|div)(?:\\s[^>]*)?>\\s*(?:&nbsp;|\\u00a0|<br\\s*/?\\s*>|\\s)*</(?:p|div)>\\s*)+$", 0);
    }

    public static final boolean openExternalUrl(Context context, String str) {
        if (str == null || StringUtils2.isBlank(str)) {
            return false;
        }
        // Only http and https URLs are handed off; any other scheme returns false.
        if (!StringUtils2.startsWith(str, "http://") && !StringUtils2.startsWith(str, "https://")) {
            return false;
        }
        // A launch failure such as no matching activity returns false instead of throwing.
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public static void setWebViewHeight(WebView webView, int height) {
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        if (layoutParams == null) {
            // Without existing params, width is match-parent (-1) and height is the requested
            // value.
            layoutParams = new ViewGroup.LayoutParams(-1, height);
        }
        // Skips relayout when the height already matches.
        if (layoutParams.height != height) {
            layoutParams.height = height;
            webView.setLayoutParams(layoutParams);
            webView.requestLayout();
        }
    }
}
