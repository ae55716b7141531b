/*
 * Forwards SDK callback results into the page: each On* method posts to the UI thread, escapes the
 * result with handleParam, and runs through QuickSDKJSInterface.RunScript a script that calls
 * JS_QuickSDK.CallFunc with the event name and JSON.parse of the escaped string.
 */
package com.taltarex.h5.plugin;

import android.text.TextUtils;

import com.taltarex.h5.YLActivity;

public class QuickSDKPluginCallback {

    public static void OnInit(final String result) {
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For a result {"code":0} the script becomes JS_QuickSDK.CallFunc("onInit",
                // JSON.parse("{\"code\":0}")), so the page receives a parsed object; a null result
                // is formatted as null and parses to null.
                QuickSDKJSInterface.RunScript(String.format("JS_QuickSDK.CallFunc(\"onInit\", JSON.parse(\"%s\"))", handleParam(result)));
            }
        });
    }

    public static void OnLogin(final String result) {
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuickSDKJSInterface.RunScript(String.format("JS_QuickSDK.CallFunc(\"onLogin\", JSON.parse(\"%s\"))", handleParam(result)));
            }
        });
    }

    public static void OnLogout(final String result) {
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuickSDKJSInterface.RunScript(String.format("JS_QuickSDK.CallFunc(\"onLogout\", JSON.parse(\"%s\"))", handleParam(result)));
            }
        });
    }

    public static void OnSwitchAccount(final String result) {
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuickSDKJSInterface.RunScript(String.format("JS_QuickSDK.CallFunc(\"onSwitchAccount\", JSON.parse(\"%s\"))", handleParam(result)));
            }
        });
    }

    public static void OnPay(final String result) {
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuickSDKJSInterface.RunScript(String.format("JS_QuickSDK.CallFunc(\"onPay\", JSON.parse(\"%s\"))", handleParam(result)));
            }
        });
    }

    public static void OnExit(final String result) {
        YLActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuickSDKJSInterface.RunScript(String.format("JS_QuickSDK.CallFunc(\"onExit\", JSON.parse(\"%s\"))", handleParam(result)));
            }
        });
    }

    /**
     * Escapes the result so it can sit inside a double-quoted JavaScript string literal; null and
     * empty input are returned unchanged.
     */
    static String handleParam(String oriParam) {
        if (TextUtils.isEmpty(oriParam)) {
            return oriParam;
        }

        // Backslashes must be doubled before quotes are escaped, otherwise the backslash added in
        // front of each quote would be doubled too and the quote would end the literal; for
        // example a\"b becomes a\\\"b.
        oriParam = oriParam.replace("\\", "\\\\");
        return oriParam.replace("\"", "\\\"");
    }
}
