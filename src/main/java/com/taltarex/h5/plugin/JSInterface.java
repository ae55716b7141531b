/*
 * Base for objects exposed to page script under GetInjectedName, on either the platform WebView or
 * the X5 one. Inject and InjectX5 register the object and remember the view only if registration
 * did not throw, and GetInjectResult reports that. EvaluateJavascript runs script in the
 * remembered view, prefers the platform one when both are set, and does nothing before injection.
 */
package com.taltarex.h5.plugin;

import android.webkit.WebView;

import com.taltarex.h5.logger.Logger;

public abstract class JSInterface {
    private WebView webView;
    private com.tencent.smtt.sdk.WebView webViewX5;

    public abstract String GetInjectedName();

    public void Inject(WebView webView) {
        try {
            webView.addJavascriptInterface(this, GetInjectedName());
            this.webView = webView;
        } catch (Exception e) {
            Logger.t("inject").e(GetInjectedName() + ": " + e);
        }
    }

    public void InjectX5(com.tencent.smtt.sdk.WebView webView) {
        try {
            webView.addJavascriptInterface(this, GetInjectedName());
            webViewX5 = webView;
        } catch (Exception e) {
            Logger.t("inject").e(GetInjectedName() + ": " + e);
        }
    }

    public boolean GetInjectResult() {
        return webView != null || webViewX5 != null;
    }

    public void EvaluateJavascript(String script) {
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        } else if (webViewX5 != null) {
            webViewX5.evaluateJavascript(script, null);
        }
    }
}
