/*
 * WebViewClient that sends top-level navigations out of the WebView to another app through
 * WebUtils.openExternalUrl, and runs a settings-panel action once a page finishes loading. Both
 * shouldOverrideUrlLoading overloads return true only when that intent was started. Otherwise the
 * WebView loads the address itself, which covers non-http links and links no activity can open.
 */
package app.update;

import kotlin.jvm.functions.Function0;
import app.launcher.ui.DispatchTask;
import app.launcher.ui.SettingsPanelAction;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ExternalLinkClient extends WebViewClient {
    public final Context context;
    public final Function0<Object> listener;

    public ExternalLinkClient(SettingsPanelAction candidate, Context context) {
        this.listener = candidate;
        this.context = context;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Subframe loads and requests without data stay inside the WebView.
        if (webResourceRequest == null || !webResourceRequest.isForMainFrame()) {
            return false;
        }
        Regex pathCache = WebUtils.HTML_TAG_PATTERN;
        Uri url = webResourceRequest.getUrl();
        String uri = url != null ? url.toString() : null;
        Context context = this.context;
        return WebUtils.openExternalUrl(context, uri);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // Blank strings, data: URIs and about:blank load in place; the data: check is
        // case-sensitive.
        if (str == null || StringsKt.isBlank(str) || StringsKt.startsWith(str, "data:", false) || str.equals("about:blank")) {
            return false;
        }
        Regex pathCache = WebUtils.HTML_TAG_PATTERN;
        Context context = this.context;
        return WebUtils.openExternalUrl(context, str);
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        if (webView == null) {
            return;
        }
        // Posting to the view's queue runs the listener after this callback has returned.
        webView.post(new DispatchTask(webView, 27, (SettingsPanelAction) this.listener));
    }
}
