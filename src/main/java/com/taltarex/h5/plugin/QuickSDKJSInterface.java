/*
 * Registers as SF_QuickSDK and keeps the most recently constructed instance so static RunScript
 * can reach its view; until one exists, RunScript does nothing.
 */
package com.taltarex.h5.plugin;

public class QuickSDKJSInterface extends JSInterface {
    private static QuickSDKJSInterface instance;

    public QuickSDKJSInterface() {
        instance = this;
    }

    public static void RunScript(String script) {
        if (instance == null) {
            return;
        }

        instance.EvaluateJavascript(script);
    }

    @Override
    public String GetInjectedName() {
        return "SF_QuickSDK";
    }
}
