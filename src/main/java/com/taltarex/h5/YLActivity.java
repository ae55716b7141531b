/*
 * Hosts the game page in either a platform WebView or an X5 one and connects it to native code.
 * onCreate picks the view from the USE_X5 meta-data, injects the SF_Android and SF_QuickSDK
 * interfaces and loads the local index page. LoadUrl and Reload then forward to whichever view was
 * built. The static instance lets plugin classes reach the activity from any thread, and activity
 * and permission results are sent back to the view or to AndroidPlugin.
 */
package com.taltarex.h5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.taltarex.h5.logger.Logger;
import com.taltarex.h5.plugin.AndroidJSInterface;
import com.taltarex.h5.plugin.AndroidPlugin;
import com.taltarex.h5.plugin.QuickSDKJSInterface;
import com.taltarex.h5.view.MainView;
import com.taltarex.h5.view.MainViewX5;
import com.taltarex.h5.view.WebViewLoadCallback;

public class YLActivity extends Activity {
    /**
     * Set in onCreate and never cleared, so it always points at the most recently created
     * activity, even after that one has finished.
     */
    private static YLActivity instance;

    private MainView mainView;
    private MainViewX5 mainViewX5;
    private final WebViewLoadCallback loadCallback = new WebViewLoadCallback() {
        @Override
        public void OnLoadStart(String url) {
            Logger.t("load").d("start " + url);
        }

        @Override
        public void OnLoadFinish(String url) {
            Logger.t("load").d("finish " + url);
        }
    };

    public static YLActivity GetInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        boolean isDebugging = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Only the exact string "true" selects X5. A boolean meta-data value reaches here as
        // "true" through String.valueOf, and a missing key gives "", which falls back to the plain
        // view.
        if ("true".equals(AndroidPlugin.GetAppMetaData("USE_X5"))) {
            mainViewX5 = new MainViewX5();
            mainViewX5.InitWebView(this, isDebugging);
            mainViewX5.Inject(new AndroidJSInterface());
            mainViewX5.Inject(new QuickSDKJSInterface());
        } else {
            mainView = new MainView();
            mainView.InitWebView(this, isDebugging);
            mainView.Inject(new AndroidJSInterface());
            mainView.Inject(new QuickSDKJSInterface());
        }

        LoadUrl(MainView.URL_NATIVE + "index.html");
    }

    /**
     * After onCreate exactly one of the two views is non-null, so testing the X5 field alone picks
     * the target.
     */
    public void LoadUrl(String url) {
        if (mainViewX5 != null) {
            mainViewX5.LoadUrl(url, loadCallback);
        } else {
            mainView.LoadUrl(url, loadCallback);
        }
    }

    public void Reload() {
        if (mainViewX5 != null) {
            mainViewX5.Reload();
        } else {
            mainView.Reload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 34349 goes to the X5 view and 34348 to the plain view, but only when that view
        // exists. Every other code, including these when the matching view is absent, falls to
        // AndroidPlugin, which ignores codes it did not start.
        if (requestCode == 34349 && mainViewX5 != null) {
            mainViewX5.SetActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 34348 && mainView != null) {
            mainView.SetActivityResult(requestCode, resultCode, data);
        } else {
            AndroidPlugin.OnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndroidPlugin.OnRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
